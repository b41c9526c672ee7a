/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package util;

import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppUtil {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    /** Sent with every stream request. */
    public static final Map<String, String> HEADERS = new ConcurrentHashMap<>();

    public static void setUserToken(String token, String key, String userId) {
        HEADERS.put("X-Token", token);
        HEADERS.put("X-Uid", userId);
        if (key != null) {
            HEADERS.put("X-Key", key);
        }
    }
}
