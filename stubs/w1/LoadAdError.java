/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it serves no ad.
 */
package w1;

public class LoadAdError {
    public String getMessage() {
        return "No ad to show";
    }
}
