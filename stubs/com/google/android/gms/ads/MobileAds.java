/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Initialises the SDK and reports the initialisation to the listener. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    /** Sets the request configuration; the stand-in has no requests to configure. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
