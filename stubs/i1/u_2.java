/*
 * Stand-in for the exit-ad SDK, which is not rebuilt here: it shows no ad, so Back leaves.
 */
package i1;

import android.app.Activity;

/** The exit-ad request builder. */
public class u_2 {
    public static u_2 f() {
        return new u_2();
    }

    /** Sets the kind of ad. */
    public u_2 j(b_2 kind) {
        return this;
    }

    /** Sets the activity the ad belongs to. */
    public u_2 m(Activity activity) {
        return this;
    }

    /** Shows the ad if there is one; there never is, so false. */
    public boolean p(Activity activity) {
        return false;
    }
}
