/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package d2;

import w1.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public abstract void onAdFailedToLoad(LoadAdError loadAdError);

    public abstract void onAdLoaded(Object interstitialAd);
}
