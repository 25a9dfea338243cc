/*
 * Wraps ReceiveEscrowRepository with the rules for escrowed receives, and holds no state other
 * than that repository. Idempotency claims, settlement and release go straight to the repository.
 * This class adds a fresh receive id and a 30-day expiry to each new escrow, an owner check before
 * acknowledging, and the time cutoffs used for expiry and reaping. As a token guard, it binds a
 * token hash onto a receive's row, and it reports the receive as settled only after that row's
 * status has left CLAIMED.
 */
package xyz.lanlevio.gateway.customer.service;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.customer.persistence.ReceiveEscrowRepository;
import xyz.lanlevio.gateway.customer.persistence.ReceiveEscrowRepository.ReceiveEscrow;
import xyz.lanlevio.gateway.customer.receive.ReceiveTokenGuard;

/**
 * Receive escrow rules over {@link ReceiveEscrowRepository}: idempotency claims, settlement,
 * acknowledgement and expiry. Also the {@link ReceiveTokenGuard}: a token key is bound onto the
 * receive's claim row, and a row that left CLAIMED counts as settled.
 */
public class ReceiveEscrowService implements ReceiveTokenGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveEscrowService.class);

    /** How long an escrow is held, and how long a claim may stay unsettled before it is reaped. */
    static final Duration ESCROW_TTL = Duration.ofDays(30);

    private final ReceiveEscrowRepository repository;

    public ReceiveEscrowService(ReceiveEscrowRepository repository) {
        this.repository = repository;
    }

    public boolean claim(String idempotencyKey, String receiveId, String recipientPubkey, Instant expiresAt) {
        return repository.claimIdempotencyKey(idempotencyKey, receiveId, recipientPubkey, expiresAt);
    }

    public boolean settleClaim(String receiveId, ReceiveEscrowRepository.SettledValue value) {
        return repository.settleClaim(receiveId, value);
    }

    public boolean releaseClaim(String idempotencyKey) {
        return repository.releaseClaim(idempotencyKey);
    }

    /**
     * A random UUID becomes the receive id. createdAt and expiresAt each read the clock
     * separately, so the expiry is 30 days after the second read. The method returns whatever the
     * repository's save returns, not the built object.
     */
    public ReceiveEscrow escrow(String recipientPubkey, long amountSats, String mintUrl, Long faceValue,
                                Long originalFaceValue, String faceValueSource, String faceUnit,
                                Integer faceDecimals, Long originalTokenAmount, String backingStrategy,
                                Double issuanceRatio, String issuerId, String idempotencyKey) {
        ReceiveEscrow escrow = ReceiveEscrow.builder()
                .receiveId(UUID.randomUUID().toString())
                .recipientPubkey(recipientPubkey)
                .amountSats(amountSats)
                .mintUrl(mintUrl)
                .faceValue(faceValue)
                .originalFaceValue(originalFaceValue)
                .faceValueSource(faceValueSource)
                .faceUnit(faceUnit)
                .faceDecimals(faceDecimals)
                .originalTokenAmount(originalTokenAmount)
                .backingStrategy(backingStrategy)
                .issuanceRatio(issuanceRatio)
                .issuerId(issuerId)
                .idempotencyKey(idempotencyKey)
                .createdAt(Instant.now())
                .expiresAt(Instant.now().plus(ESCROW_TTL))
                .build();
        return repository.save(escrow);
    }

    /** Acknowledges a HELD escrow; only its recipient may do so. */
    public void acknowledge(String receiveId, String recipientPubkey) {
        Optional<ReceiveEscrow> escrow = repository.findByReceiveId(receiveId);
        // A missing escrow and one owned by another key are refused the same way: a warning is
        // logged and the method returns. No exception is thrown, so callers cannot tell a refusal
        // from a success.
        if (escrow.isEmpty() || !escrow.get().recipientPubkey().equals(recipientPubkey)) {
            LOGGER.warn("receive_escrow_acknowledge_refused receive_id={} reason=not_found_or_not_owner", receiveId);
            return;
        }
        repository.acknowledge(receiveId);
    }

    public List<ReceiveEscrow> getPendingReceives(String recipientPubkey) {
        return repository.findHeldByRecipient(recipientPubkey);
    }

    public Optional<ReceiveEscrow> findByIdempotencyKey(String idempotencyKey) {
        return repository.findByIdempotencyKey(idempotencyKey);
    }

    /** Marks HELD escrows past their expiry as EXPIRED. */
    public int expireStale() {
        // The current instant is the cutoff. The returned count is the number of rows the
        // repository reports as changed.
        return repository.expireOlderThan(Instant.now());
    }

    /** Deletes claims that never settled within the claim lifetime. */
    public int reapStrandedClaims() {
        // The cutoff is now minus 30 days. For example, a claim made 31 days ago falls before the
        // cutoff and can be deleted.
        return repository.reapStrandedClaims(Instant.now().minus(ESCROW_TTL));
    }

    @Override
    public Optional<SettledReceive> findSettled(String receiveTokenHash) {
        // A bound row that is still CLAIMED gives an empty result, just as an unknown hash does.
        // Only rows that have moved past CLAIMED produce a SettledReceive.
        return repository.findByTokenKey(receiveTokenHash)
                .filter(e -> !ReceiveEscrowRepository.STATUS_CLAIMED.equals(e.status()))
                .map(e -> new SettledReceive(e.receiveId(), e.status(), e.amountSats()));
    }

    @Override
    public boolean bind(String receiveTokenHash, String receiveId) {
        // The argument order flips here: the guard takes (hash, id), while the repository takes
        // (id, hash).
        return repository.bindTokenKey(receiveId, receiveTokenHash);
    }
}
