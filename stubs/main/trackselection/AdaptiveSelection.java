/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package trackselection;

import datasource.BandwidthMeter;

public class AdaptiveSelection {
    public static class Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
