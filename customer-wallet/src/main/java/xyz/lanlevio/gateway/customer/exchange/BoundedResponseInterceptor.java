/*
 * Wraps each response from the execution chain so that its body stream counts bytes as they are
 * read and throws IOException once more than maxBytes have been read. Status, status text, headers
 * and close pass straight to the underlying response.
 */
package xyz.lanlevio.gateway.customer.exchange;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Caps the response body of a rate provider call: reading past {@code maxBytes} fails with an
 * {@link IOException}, so an oversized answer is refused instead of being buffered whole.
 */
public class BoundedResponseInterceptor implements ClientHttpRequestInterceptor {

    private final int maxBytes;

    public BoundedResponseInterceptor(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // The request is fully executed before wrapping, so the cap limits only how much of the
        // body callers read, not what the server sends.
        ClientHttpResponse response = execution.execute(request, body);
        return new ClientHttpResponse() {
            @Override public HttpStatusCode getStatusCode() throws IOException { return response.getStatusCode(); }
            @Override public String getStatusText() throws IOException { return response.getStatusText(); }
            @Override public HttpHeaders getHeaders() { return response.getHeaders(); }
            @Override public void close() { response.close(); }
            @Override public InputStream getBody() throws IOException {
                // Each getBody call wraps a new stream with the full byte budget.
                return new BoundedInputStream(response.getBody(), maxBytes);
            }
        };
    }

    private static final class BoundedInputStream extends FilterInputStream {
        private long remaining;

        BoundedInputStream(InputStream in, int maxBytes) {
            super(in);
            this.remaining = maxBytes;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The -1 returned at end of stream is not counted.
            if (b >= 0) {
                count(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            if (n > 0) {
                count(n);
            }
            return n;
        }

        private void count(int n) throws IOException {
            remaining -= n;
            // Exactly maxBytes is allowed. With maxBytes 10, reads of 6 then 4 leave 0 and pass,
            // while reads of 6 then 5 leave -1 and throw, after those 5 bytes are already in the
            // caller's buffer.
            if (remaining < 0) {
                throw new IOException("response body exceeds the size cap");
            }
        }
    }
}
