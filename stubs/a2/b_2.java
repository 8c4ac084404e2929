/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package a2;

/** The initialisation status. */
public class b_2 {
}
