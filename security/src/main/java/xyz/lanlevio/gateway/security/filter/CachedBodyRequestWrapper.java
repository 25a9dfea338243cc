/*
 * Copies the body into memory in the constructor, checking the size twice: once against the
 * declared Content-Length and again while the bytes arrive. Every later getInputStream or
 * getReader call replays that single byte array. A body above the cap throws
 * BodyTooLargeException, which is an IOException, so the wrapper is never created for it.
 */
package xyz.lanlevio.gateway.security.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the request body once, up to a size cap, so filters can hash it and the handler can
 * still read it through {@link #getInputStream()} or {@link #getReader()}.
 */
public class CachedBodyRequestWrapper extends HttpServletRequestWrapper {

    /** Largest body that is cached (1 MiB). */
    public static final int MAX_BODY_BYTES = 1024 * 1024;

    private final byte[] cachedBody;

    /**
     * @throws BodyTooLargeException when the body exceeds {@link #MAX_BODY_BYTES}
     * @throws IOException when the body cannot be read
     */
    public CachedBodyRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // An unknown length is reported as -1, which passes this check and leaves the limit to the
        // loop. A declared length that understates the real body is also caught by the loop.
        long declared = request.getContentLengthLong();
        if (declared > MAX_BODY_BYTES) {
            throw new BodyTooLargeException(declared, MAX_BODY_BYTES);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the original stream, so after construction only the cached
        // copy can be read.
        try (InputStream in = request.getInputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
                // The check runs before the write, so the buffer never holds more than the cap.
                // For example, a read that brings the total to 1048577 throws at once.
                if (total > MAX_BODY_BYTES) {
                    throw new BodyTooLargeException(total, MAX_BODY_BYTES);
                }
                out.write(buffer, 0, n);
            }
        }
        this.cachedBody = out.toByteArray();
    }

    /**
     * Returns the internal array itself, so changes made by a caller show up in every later read.
     */
    public byte[] getCachedBody() {
        return cachedBody;
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream positioned at byte zero is made on each call, so the body can be read any
        // number of times.
        ByteArrayInputStream in = new ByteArrayInputStream(cachedBody);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // All data is already in memory, so reads never block and isReady can always
                // answer true.
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                // Asynchronous servlet reading cannot be used with this wrapper.
                throw new UnsupportedOperationException("async read not supported");
            }

            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        String encoding = getCharacterEncoding();
        // Charset.forName throws if the request names an unsupported encoding; a missing encoding
        // falls back to UTF-8.
        Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }

    /**
     * The request body is larger than the cache allows.
     */
    public static class BodyTooLargeException extends IOException {
        private final long actualBytes;
        private final long limitBytes;

        /**
         * Both the observed byte count and the cap are kept so a caller can report them. The
         * observed count is either the declared length or the running total at the point reading
         * stopped.
         */
        public BodyTooLargeException(long actualBytes, long limitBytes) {
            super("Request body exceeds " + limitBytes + " bytes");
            this.actualBytes = actualBytes;
            this.limitBytes = limitBytes;
        }

        public long actualBytes() {
            return actualBytes;
        }

        public long limitBytes() {
            return limitBytes;
        }
    }
}
