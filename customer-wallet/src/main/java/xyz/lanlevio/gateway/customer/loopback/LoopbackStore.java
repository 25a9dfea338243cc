/*
 * Stores tokens addressed to a recipient key and lets callers list them, look one up by token id,
 * or remove it, reporting whether it existed.
 */
package xyz.lanlevio.gateway.customer.loopback;

import java.util.List;
import java.util.Optional;

public interface LoopbackStore {
    void store(String recipientPubkey, StoredToken token);
    List<StoredToken> listForRecipient(String recipientPubkey);
    Optional<StoredToken> get(String recipientPubkey, String tokenId);
    boolean remove(String recipientPubkey, String tokenId);

    /**
     * The in-memory implementation reads storedAt as epoch milliseconds when deciding expiry.
     */
    record StoredToken(
            String tokenId,
            String tokenHash,
            String senderPubkey,
            long amount,
            String unit,
            String memo,
            long storedAt
    ) {}
}
