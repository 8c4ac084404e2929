/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import a2.b_2;
import a2.c_2;
import w1.q_2;

public class MobileAds {
    /** Initialises the SDK and reports the initialisation to the listener. */
    public static void a(Context context, c_2 listener) {
        listener.a(new b_2());
    }

    /** Sets the request configuration; the stand-in has no requests to configure. */
    public static void b(q_2 configuration) {
    }
}
