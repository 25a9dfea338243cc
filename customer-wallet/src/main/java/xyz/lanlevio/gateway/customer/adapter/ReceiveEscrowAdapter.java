/*
 * Connects the ReceiveEscrowPort contract to ReceiveEscrowService. Each port call is passed to the
 * service with the same arguments. Results are converted between the port's records and the
 * repository's records. The only state is the service reference, and the adapter itself imposes no
 * order on claim, settle, release or acknowledge.
 */
package xyz.lanlevio.gateway.customer.adapter;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.port.ReceiveEscrowPort;
import xyz.lanlevio.gateway.customer.persistence.ReceiveEscrowRepository;
import xyz.lanlevio.gateway.customer.service.ReceiveEscrowService;

/**
 * Adapter implementing {@link ReceiveEscrowPort} by delegating to
 * {@link ReceiveEscrowService}.
 *
 * <p>This adapter is NOT annotated with {@code @Component}; it has to be
 * constructed explicitly.
 */
public class ReceiveEscrowAdapter implements ReceiveEscrowPort {

    /**
     * This is the only field, and every method reads through it. The adapter adds no caching or
     * locking of its own.
     */
    private final ReceiveEscrowService escrowService;

    public ReceiveEscrowAdapter(ReceiveEscrowService escrowService) {
        this.escrowService = escrowService;
    }

    @Override
    public boolean claim(String idempotencyKey, String receiveId, String recipientPubkey,
                         Instant expiresAt) {
        // The service's boolean is returned unchanged; the adapter gives true or false no extra
        // meaning.
        return escrowService.claim(idempotencyKey, receiveId, recipientPubkey, expiresAt);
    }

    @Override
    public boolean settleClaim(String receiveId, SettledValue value) {
        // Copies the port's SettledValue into the repository's record field by field, in the same
        // positional order. Adding or reordering a component on either record means changing this
        // constructor call, or values land in the wrong slots.
        return escrowService.settleClaim(receiveId,
                new ReceiveEscrowRepository.SettledValue(
                        value.amountSats(), value.mintUrl(), value.faceValue(),
                        value.originalFaceValue(), value.faceValueSource(), value.faceUnit(),
                        value.faceDecimals(), value.originalTokenAmount(), value.backingStrategy(),
                        value.issuanceRatio(), value.issuerId()));
    }

    @Override
    public boolean releaseClaim(String idempotencyKey) {
        return escrowService.releaseClaim(idempotencyKey);
    }

    public String escrow(EscrowRequest request) {
        // Unpacks the request into the service's thirteen positional arguments, with the
        // idempotency key passed last.
        ReceiveEscrowRepository.ReceiveEscrow escrow = escrowService.escrow(
                request.recipientPubkey(), request.amountSats(), request.mintUrl(),
                request.faceValue(), request.originalFaceValue(), request.faceValueSource(),
                request.faceUnit(), request.faceDecimals(), request.originalTokenAmount(),
                request.backingStrategy(), request.issuanceRatio(), request.issuerId(),
                request.idempotencyKey());
        // Of the escrow the service returns, only its receive id reaches the caller.
        return escrow.receiveId();
    }

    @Override
    public void acknowledge(String receiveId, String recipientPubkey) {
        escrowService.acknowledge(receiveId, recipientPubkey);
    }

    @Override
    public List<PendingReceive> getPendingReceives(String recipientPubkey) {
        // Each service escrow becomes a PendingReceive whose second component is always null.
        // Stream.toList makes the returned list unmodifiable.
        return escrowService.getPendingReceives(recipientPubkey).stream()
                .map(e -> new PendingReceive(e.receiveId(), null, e.amountSats(), e.mintUrl(),
                        e.faceValue(), e.originalFaceValue(), e.faceValueSource(),
                        e.faceUnit(), e.faceDecimals(), e.originalTokenAmount(),
                        e.backingStrategy(), e.issuanceRatio(), e.issuerId()))
                .toList();
    }

    @Override
    public Optional<EscrowedReceive> findByIdempotencyKey(String idempotencyKey) {
        // An empty Optional from the service stays empty. Otherwise the third component is passed
        // as null, and status is copied from the stored escrow.
        return escrowService.findByIdempotencyKey(idempotencyKey).map(e ->
                new EscrowedReceive(
                        e.receiveId(),
                        e.recipientPubkey(),
                        null,
                        e.amountSats(),
                        e.mintUrl(),
                        e.faceValue(),
                        e.originalFaceValue(),
                        e.faceValueSource(),
                        e.faceUnit(),
                        e.faceDecimals(),
                        e.originalTokenAmount(),
                        e.backingStrategy(),
                        e.issuanceRatio(),
                        e.issuerId(),
                        e.status()));
    }
}
