/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import source.BehindLiveWindowException;
import util.AppUtil;

/** HTTP: a GET with the user agent and the headers of AppUtil.setUserToken. */
public class DataSource {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String userAgent;

    DataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The stream's body. 410 (Gone) means the programme's window has passed: BehindLiveWindowException. */
    public InputStream open(Uri uri) throws IOException {
        Request.Builder request = new Request.Builder().url(uri.toString()).header("User-Agent", userAgent);
        for (Map.Entry<String, String> h : AppUtil.HEADERS.entrySet()) {
            request.header(h.getKey(), h.getValue());
        }
        Response response = CLIENT.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code(),
                    response.code() == 410 ? new BehindLiveWindowException() : null);
        }
        return response.body().byteStream();
    }

    public static class DataSourceFactory {
        private final String userAgent;

        public DataSourceFactory(String userAgent, BandwidthMeter bandwidthMeter) {
            this.userAgent = userAgent;
        }

        public DataSource createDataSource() {
            return new DataSource(userAgent);
        }
    }
}
