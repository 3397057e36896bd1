/*
 * Sends http and https URIs through HttpURLConnection and every other scheme to FileDataSource,
 * unlike ExoPlayer, which also reads assets, content URIs and other schemes.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stands in for ExoPlayer's DefaultDataSourceFactory: http and https over HttpURLConnection, anything else as a file. */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    /**
     * Context and bandwidth meter are ignored in this stub.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private final FileDataSource file = new FileDataSource();
            private InputStream http;
            private Uri uri;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                    return file.open(dataSpec);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    connection.disconnect();
                    throw new IOException("HTTP " + status + " for " + uri);
                }
                http = connection.getInputStream();
                return connection.getContentLength();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return http != null ? http.read(buffer, offset, readLength) : file.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                if (http != null) {
                    http.close();
                    http = null;
                }
                file.close();
            }
        };
    }
}
