/*
 * Stand-in for the exit-ad SDK, which is not rebuilt here: it shows no ad, so Back leaves.
 */
package i1;

import android.app.Activity;

public class g_2 {
    /** Initialises the SDK for the activity; the stand-in has nothing to set up. */
    public static void b(Activity activity) {
    }
}
