/*
 * Sets an activity's window to have no title bar, fill the whole screen and keep the screen on.
 */
package i1;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full screen, no title, screen kept on. Runs before setContentView.
 */
public abstract class WindowUtil {
    public static void configure(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // addFlags keeps the flags already set, unlike the masked setFlags above.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
