/*
 * Wraps an OkHttp request body and reports upload progress while it is written. writeTo puts a
 * counting sink between the wrapped body and the real sink. Each chunk that passes through adds to
 * a byte count, and the listener gets that count as a percentage of contentLength. Length and
 * media type come unchanged from the wrapped body.
 */
package app.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody body;
    protected ProgressListener listener;
    protected CountingSink countingSink;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink;

        // A new CountingSink is made on each writeTo, so the count restarts if the body is written
        // again.
        countingSink = new CountingSink(sink);
        bufferedSink = Okio.buffer(countingSink);

        body.writeTo(bufferedSink);

        // The buffered sink keeps bytes until it fills. Flushing pushes the tail through the
        // counting sink, so the last chunk is written and reported.
        bufferedSink.flush();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        // reports the share of the body written so far, in percent
        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Float math keeps the share from truncating to 0 before the cast; 2000 of 8000 bytes
            // gives 25.
            listener.onProgress((int) (100F * bytesWritten / contentLength()));
        }
    }

    public interface ProgressListener {
        void onProgress(int percentDone);
    }
}
