/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads.initialization;

/** Hears that the SDK's initialisation has completed. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
