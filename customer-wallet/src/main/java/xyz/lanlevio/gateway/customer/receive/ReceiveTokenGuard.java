package xyz.lanlevio.gateway.customer.receive;

import java.util.Optional;

/**
 * Double-spend guard for incoming tokens, keyed on a hash of the received token.
 */
public interface ReceiveTokenGuard {

    /**
     * Resolve the settled receive already bound to {@code receiveTokenHash}, if any.
     */
    Optional<SettledReceive> findSettled(String receiveTokenHash);

    /**
     * Bind {@code receiveTokenHash} to {@code receiveId}.
     *
     * <p>Returns {@code true} if this caller won the bind, {@code false} if the hash was already bound.
     */
    boolean bind(String receiveTokenHash, String receiveId);

    /** A settled receive: its id, status and amount in sats. */
    record SettledReceive(String receiveId, String status, long amountSats) {
    }
}
