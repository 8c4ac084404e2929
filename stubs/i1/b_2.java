/*
 * Stand-in for the exit-ad SDK, which is not rebuilt here: it shows no ad, so Back leaves.
 */
package i1;

/** The kinds of exit ad. */
public class b_2 {
    public static final b_2 k = new b_2();
}
