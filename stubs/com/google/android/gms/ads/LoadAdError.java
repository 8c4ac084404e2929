/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads;

/** Why an ad failed to load. */
public class LoadAdError {
}
