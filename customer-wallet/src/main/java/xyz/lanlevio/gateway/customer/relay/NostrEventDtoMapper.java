/*
 * Converts a wallet-core event into its HTTP DTO and replaces missing fields with defaults: a null
 * createdAt becomes 0, null tags become an empty list, and null content becomes "". Only a null
 * event itself is rejected.
 */
package xyz.lanlevio.gateway.customer.relay;

import java.util.List;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * Maps the wallet-core {@link NostrEvent} (java.time.Instant {@code createdAt})
 * to the HTTP-visible {@link NostrEventDto} (epoch-seconds {@code created_at}).
 */
public final class NostrEventDtoMapper {

    private NostrEventDtoMapper() {
    }

    public static NostrEventDto toDto(NostrEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        // getEpochSecond drops the fraction, so an Instant 1.9 seconds after the epoch maps to 1.
        long createdAt = event.createdAt() != null ? event.createdAt().getEpochSecond() : 0L;
        List<List<String>> tags = event.tags() != null ? event.tags() : List.<List<String>>of();
        return new NostrEventDto(
                event.id(),
                event.pubkey(),
                createdAt,
                event.kind(),
                tags,
                event.content() != null ? event.content() : "",
                event.sig());
    }
}
