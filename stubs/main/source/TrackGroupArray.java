/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package source;

public class TrackGroupArray {
}
