package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

/**
 * Event emitted when a wallet mutation occurs.
 *
 * @param pubkey the wallet owner's public key
 * @param mutationType description of the mutation
 * @param occurredAt when the mutation occurred; defaults to now when null
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WalletMutationEvent(
        String pubkey,
        String mutationType,
        Instant occurredAt
) {

    /**
     * Blank or null pubkey and mutationType throw IllegalArgumentException. A null occurredAt is
     * replaced with the construction time, so two events built from the same null input are not
     * equal.
     */
    public WalletMutationEvent {
        if (pubkey == null || pubkey.isBlank()) {
            throw new IllegalArgumentException("pubkey must not be null or blank");
        }
        if (mutationType == null || mutationType.isBlank()) {
            throw new IllegalArgumentException("mutationType must not be null or blank");
        }
        if (occurredAt == null) {
            occurredAt = Instant.now();
        }
    }
}
