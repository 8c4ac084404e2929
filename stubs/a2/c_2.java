/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package a2;

/** Hears that the SDK's initialisation has completed. */
public interface c_2 {
    void a(b_2 initializationStatus);
}
