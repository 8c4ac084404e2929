/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
