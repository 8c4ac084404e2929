/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads a banner: the stand-in has none, so the view stays empty. */
    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }
}
