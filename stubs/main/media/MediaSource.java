/* Stand-in for the outside player library (not served here in a version with this API; no renderer is rebuilt): called members only. */
package media;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

import datasource.DataSource;
import source.SourceEventListener;

/** One programme of a channel: the channel's uri, bounded by the programme's two timestamps. */
public class MediaSource {
    private final DataSource.DataSourceFactory dataSourceFactory;
    private final Uri uri;
    private final String playTimestamp;
    private final String endTimestamp;

    MediaSource(DataSource.DataSourceFactory dataSourceFactory, Uri uri, String playTimestamp, String endTimestamp) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.playTimestamp = playTimestamp;
        this.endTimestamp = endTimestamp;
    }

    public InputStream open() throws IOException {
        return dataSourceFactory.createDataSource().open(uri.buildUpon()
                .appendQueryParameter("playTimestamp", playTimestamp)
                .appendQueryParameter("endTimestamp", endTimestamp).build());
    }

    public static class MediaSourceFactory {
        private final DataSource.DataSourceFactory dataSourceFactory;

        public MediaSourceFactory(DataSource.DataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri, Handler handler, SourceEventListener eventListener,
                                             String playTimestamp, String endTimestamp) {
            return new MediaSource(dataSourceFactory, uri, playTimestamp, endTimestamp);
        }
    }
}
