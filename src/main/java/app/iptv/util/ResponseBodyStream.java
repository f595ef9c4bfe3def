package app.iptv.util;

import java.io.FilterInputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Wraps the input stream of a response body and closes the body with it.
 */
public final class ResponseBodyStream extends FilterInputStream {
    public final ResponseBody source;

    public ResponseBodyStream(ResponseBody source) {
        super(source.source().inputStream());
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        // Closing this stream also closes the response body, after the underlying stream.
        super.close();
        source.close();
    }
}
