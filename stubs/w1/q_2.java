/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package w1;

import java.util.List;

/** The request configuration. */
public class q_2 {
    public static class a_2 {
        /** Sets the test device ids; the stand-in serves no ad to any device. */
        public a_2 b(List<String> testDevices) {
            return this;
        }

        /** Builds the configuration. */
        public q_2 a() {
            return new q_2();
        }
    }
}
