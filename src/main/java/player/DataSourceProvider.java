/*
 * Lazily builds and caches the HTTP data source factory used for media loading, using a context
 * that outlives the activity when one is available. The other factory and policy fields start null
 * and are not assigned in this class.
 */
package player;

import android.content.Context;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;


import app.iptv.util.ConfigHolder;

public final class DataSourceProvider {
    public final Context context;
    public DefaultDataSource.Factory defaultFactory;
    public DefaultHttpDataSource.Factory httpFactory;
    public LoadRetryPolicy loadErrorPolicy;
    public DefaultMediaSourceFactory mediaSourceFactory;

    public DataSourceProvider(Context activity) {
        Context appContext = activity.getApplicationContext();
        // getApplicationContext can return null, for example in some test or early-startup
        // contexts, so the passed context is kept as a fallback.
        this.context = appContext != null ? appContext : activity;
    }

    public final DefaultHttpDataSource.Factory getHttpDataSourceFactory() {
        if (this.httpFactory == null) {
            // Built only on the first call and reused after that, so the user agent is read from
            // ConfigHolder once. Later changes to it do not reach this factory. Connect and read
            // timeouts are 12 seconds each, and POST is kept across 302 redirects.
            this.httpFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(12000)
                    .setReadTimeoutMs(12000)
                    .setUserAgent(ConfigHolder.getInstance(this.context).getUserAgent())
                    .setKeepPostFor302Redirects(true);
        }
        return this.httpFactory;
    }
}
