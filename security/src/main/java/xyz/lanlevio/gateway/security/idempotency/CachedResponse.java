/*
 * Holds a response's status, body bytes and content type so it can be replayed.
 */
package xyz.lanlevio.gateway.security.idempotency;

public record CachedResponse(
    int status,
    byte[] body,
    String contentType
) { }
