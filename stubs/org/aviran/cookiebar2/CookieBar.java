/*
 * Stand-in for the CookieBar library, which no registry here serves: shows the title and message
 * in a bar over the top of the activity for a few seconds.
 */
package org.aviran.cookiebar2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CookieBar {
    private static final long DURATION_MS = 3000;
    private final Activity activity;
    private String title;
    private String message;

    private CookieBar(Activity activity) {
        this.activity = activity;
    }

    public static CookieBar build(Activity activity) {
        return new CookieBar(activity);
    }

    public CookieBar setTitle(String title) {
        this.title = title;
        return this;
    }

    public CookieBar setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * This bar appears and disappears at once, with no slide animation and no swipe to dismiss,
     * unlike the CookieBar library, which animates its bar in and out.
     */
    public void show() {
        final LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(Color.DKGRAY);
        for (String text : new String[]{title, message}) {
            if (text != null) {
                TextView view = new TextView(activity);
                view.setTextColor(Color.WHITE);
                view.setText(text);
                bar.addView(view);
            }
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(bar);
            }
        }, DURATION_MS);
    }
}
