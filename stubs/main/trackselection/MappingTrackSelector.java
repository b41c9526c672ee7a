/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package trackselection;

/** No renderer stands behind the player, so no tracks are ever mapped. */
public abstract class MappingTrackSelector {
    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    public static class MappedTrackInfo {
        public int getTypeSupport(int trackType) {
            return 0;
        }
    }
}
