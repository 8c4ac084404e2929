/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package com.google.android.gms.ads;

import java.util.List;

/** The request configuration. */
public class RequestConfiguration {
    public static class Builder {
        /** Sets the test device ids; the stand-in serves no ad to any device. */
        public Builder setTestDeviceIds(List<String> testDevices) {
            return this;
        }

        /** Builds the configuration. */
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
