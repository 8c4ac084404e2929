/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package w1;

import java.util.List;

/** The request configuration: the test devices. */
public class q_2 {
    private final List<String> testDevices;

    q_2(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class a_2 {
        private List<String> testDevices;

        /** Sets the test device ids. */
        public a_2 b(List<String> testDevices) {
            this.testDevices = testDevices;
            return this;
        }

        /** Builds the configuration. */
        public q_2 a() {
            return new q_2(testDevices);
        }
    }
}
