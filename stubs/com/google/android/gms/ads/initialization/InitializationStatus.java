/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads.initialization;

/** The initialisation status. */
public class InitializationStatus {
}
