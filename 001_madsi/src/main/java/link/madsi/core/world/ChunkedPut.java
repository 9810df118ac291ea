package link.madsi.core.world;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

// One streaming HTTP PUT of a backup to =target=: the body is written straight into the
// request, with its length declared when it is known and chunked when it is not. The
// answer is read at close, which throws unless it is a 2xx.
final class ChunkedPut extends OutputStream {
    private static final int CHUNK = 64 * 1024;
    // A stall of this long on connect or on any read fails the send.
    private static final int TIMEOUT_MS = 60_000;

    private final HttpURLConnection conn;
    private final OutputStream body;
    private boolean closed;

    // =size= is the exact byte count, or -1 when it is not known in advance.
    ChunkedPut(URI target, String upload, String cohort, long size) throws IOException {
        conn = (HttpURLConnection) target.toURL().openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // A streamed body can't be sent again, so a redirect is a failure.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("Content-Type", "application/zip");
        if (upload != null) conn.setRequestProperty("Authorization", "Bearer " + upload);
        if (cohort != null) conn.setRequestProperty("X-Cohort", cohort);
        if (size >= 0) conn.setFixedLengthStreamingMode(size);
        else conn.setChunkedStreamingMode(CHUNK);
        try {
            body = conn.getOutputStream();
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
    }

    @Override
    public void write(int b) throws IOException {
        body.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        body.write(b, off, len);
    }

    // Drops the connection without ending the body.
    void abort() {
        closed = true;
        conn.disconnect();
    }

    // Ends the body and waits for the answer.
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            body.close();
            int status = conn.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("the target answered " + status);
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(OutputStream.nullOutputStream());
            }
        } finally {
            conn.disconnect();
        }
    }
}
