/*
 * Runs a sender's atomic voucher send and the follow-up actions on it. initiate asks the customer
 * wallet to split the token, builds a finished SENT response, and stores it in the workflow
 * store's sends map along with the send token, a database row and an idempotency record. cancel,
 * reclaim and ackKeepToken read that stored record, check that the caller is its sender, and put
 * back a rebuilt copy, so the map entry is what getStatus and history read. Idempotent calls are
 * keyed by sender, operation and client key; they are checked before any work and saved only after
 * it.
 */
package xyz.lanlevio.gateway.atomic.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.port.AtomicSendPort;
import xyz.lanlevio.gateway.atomic.rest.client.CustomerWalletClient;
import xyz.lanlevio.gateway.atomic.rest.idempotency.IdempotencyKeyEntity;
import xyz.lanlevio.gateway.atomic.rest.idempotency.IdempotencyKeyRepository;
import xyz.lanlevio.gateway.atomic.rest.send.VoucherSendEntity;
import xyz.lanlevio.gateway.atomic.rest.send.VoucherSendRepository;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

@Service
public class StandaloneAtomicSendService implements AtomicSendPort {

    private static final Logger log = LoggerFactory.getLogger(StandaloneAtomicSendService.class);

    /**
     * Each mutating method replaces the whole record for a sendId with a fresh SendRecord instead
     * of editing it in place.
     */
    private final AtomicWorkflowStore        workflowStore;
    private final CustomerWalletClient       customerWalletClient;
    private final IdempotencyKeyRepository   idempotencyKeyRepository;
    private final VoucherSendRepository      voucherSendRepository;
    private final AuditLogger                auditLogger;
    private final ObjectMapper               objectMapper;

    public StandaloneAtomicSendService(AtomicWorkflowStore workflowStore,
                                       CustomerWalletClient customerWalletClient,
                                       IdempotencyKeyRepository idempotencyKeyRepository,
                                       VoucherSendRepository voucherSendRepository,
                                       AuditLogger auditLogger,
                                       ObjectMapper objectMapper) {
        this.workflowStore           = workflowStore;
        this.customerWalletClient    = customerWalletClient;
        this.idempotencyKeyRepository = idempotencyKeyRepository;
        this.voucherSendRepository   = voucherSendRepository;
        this.auditLogger             = auditLogger;
        this.objectMapper            = objectMapper;
    }

    @Override
    public AtomicSendResponse initiate(AtomicSendInitRequest request, String senderPubkey, String idempotencyKey) {
        // Idempotency: return cached response if this sender already used the key for a send
        Optional<AtomicSendResponse> cached = checkIdempotency(idempotencyKey, senderPubkey, "initiate");
        // A hit returns the stored response without calling the wallet, so a retried initiate by
        // the same sender with the same key does not split a second time.
        if (cached.isPresent()) return cached.get();

        // The split amount is faceValue converted with longValue when present, else the raw
        // amount; the client key is passed on so the wallet sees the same key on retries.
        VoucherSplitResponse splitResponse = customerWalletClient.executeVoucherSplit(
                VoucherSplitRequest.builder()
                        .token(request.token())
                        .sendFaceValue(request.faceValue() != null ? request.faceValue().longValue() : request.amount())
                        .memo(request.memo())
                        .allowSwap(true)
                        .build(), idempotencyKey);

        // The id is "as_" plus the first 16 of the 32 hex digits of a random UUID, 19 characters
        // in all; the same id also forms dmEventId and sseUrl.
        String sendId = "as_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // The response is built already finished: progress 3 of 3 at 100, stateVersion 1,
        // canCancel false and canReclaim true, so right after initiate the reclaim check passes
        // and the cancel check does not.
        AtomicSendResponse response = AtomicSendResponse.builder()
                .sendId(sendId)
                .status("SENT")
                .message("Send split completed")
                .recipientPubkey(request.recipientPubkey())
                .amount(request.amount())
                .keepToken(splitResponse.keepToken())
                .dmEventId("dm_" + sendId)
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .faceDecimals(request.faceDecimals())
                .voucherId(request.voucherId())
                .stateVersion(1)
                .progress(new AtomicSendResponse.ProgressInfo(3, 3, "sent", 100))
                .createdAt(Instant.now())
                .completedAt(Instant.now())
                .canCancel(false)
                .canReclaim(true)
                .sseUrl("/api/v1/send/" + sendId + "/events")
                .isFullSend(splitResponse.isFullSend())
                .build();

        // The send token from the split is kept only in the store record, not in the response;
        // reclaim hands it back later as reclaimedToken.
        workflowStore.sends().put(sendId, new AtomicWorkflowStore.SendRecord(response, senderPubkey, splitResponse.sendToken()));

        // Persistent send record
        voucherSendRepository.save(new VoucherSendEntity(sendId, senderPubkey,
                request.recipientPubkey(), request.amount(), idempotencyKey));

        auditLogger.logWalletOperation(senderPubkey, null, "atomic_send",
                request.amount(), request.faceUnit(), true);

        // Persist idempotency record
        persistIdempotency(idempotencyKey, senderPubkey, "initiate", response);

        return response;
    }

    /**
     * Looks a send up by id alone, with no sender check, unlike the two-argument overload below.
     */
    public Optional<AtomicSendResponse> getStatus(String sendId) {
        return Optional.ofNullable(workflowStore.sends().get(sendId)).map(AtomicWorkflowStore.SendRecord::response);
    }

    @Override
    public Optional<AtomicSendResponse> getStatus(String sendId, String senderPubkey) {
        // A send owned by another sender gives empty, the same as an unknown id.
        return getOwnedSend(sendId, senderPubkey).map(AtomicWorkflowStore.SendRecord::response);
    }

    @Override
    public AtomicSendResponse cancel(String sendId, String senderPubkey, String idempotencyKey) {
        // The operation part includes the sendId, so one client key used for cancels of two
        // different sends does not return the first one's response.
        Optional<AtomicSendResponse> cached = checkIdempotency(idempotencyKey, senderPubkey, "cancel:" + sendId);
        if (cached.isPresent()) return cached.get();

        AtomicWorkflowStore.SendRecord existing = requiredOwnedSend(sendId, senderPubkey);
        // Boolean.TRUE.equals treats a null canCancel as false, so only an explicit true lets the
        // cancel go on.
        if (!Boolean.TRUE.equals(existing.response().canCancel())) {
            throw new IllegalStateException("Send cannot be cancelled: " + sendId);
        }
        // rebuild raises stateVersion, keeps keepToken, sets no reclaimed token and turns
        // canReclaim off.
        AtomicSendResponse response = rebuild(existing.response(), "CANCELLED", "Send cancelled", null, false);
        workflowStore.sends().put(sendId, new AtomicWorkflowStore.SendRecord(response, senderPubkey, existing.sendToken()));

        // Sync DB entity status
        voucherSendRepository.findBySendId(sendId).ifPresent(s -> {
            // A missing database row is skipped without error; the store record has already been
            // replaced by this point.
            s.setStatus(VoucherSendEntity.SendStatus.CANCELLED);
            voucherSendRepository.save(s);
        });

        persistIdempotency(idempotencyKey, senderPubkey, "cancel:" + sendId, response);
        return response;
    }

    @Override
    public AtomicSendResponse reclaim(String sendId, String senderPubkey, String idempotencyKey) {
        Optional<AtomicSendResponse> cached = checkIdempotency(idempotencyKey, senderPubkey, "reclaim:" + sendId);
        if (cached.isPresent()) return cached.get();

        AtomicWorkflowStore.SendRecord existing = requiredOwnedSend(sendId, senderPubkey);
        if (!Boolean.TRUE.equals(existing.response().canReclaim())) {
            throw new IllegalStateException("Send cannot be reclaimed: " + sendId);
        }
        // The stored send token comes back as reclaimedToken, and canReclaim ends up false, so a
        // second reclaim under a new key fails the check above.
        AtomicSendResponse response = rebuild(existing.response(), "RECLAIMED", "Send token reclaimed", existing.sendToken(), false);
        workflowStore.sends().put(sendId, new AtomicWorkflowStore.SendRecord(response, senderPubkey, existing.sendToken()));

        // Sync DB entity status
        voucherSendRepository.findBySendId(sendId).ifPresent(s -> {
            s.setStatus(VoucherSendEntity.SendStatus.RECLAIMED);
            voucherSendRepository.save(s);
        });

        persistIdempotency(idempotencyKey, senderPubkey, "reclaim:" + sendId, response);
        return response;
    }

    @Override
    public void ackKeepToken(String sendId, String senderPubkey) {
        AtomicWorkflowStore.SendRecord existing = requiredOwnedSend(sendId, senderPubkey);
        // Copies every field but sets keepToken to null, so later reads no longer carry it;
        // stateVersion and flags are unchanged, and no idempotency or database record is written.
        AtomicSendResponse response = AtomicSendResponse.builder()
                .sendId(existing.response().sendId())
                .status(existing.response().status())
                .message(existing.response().message())
                .recipientPubkey(existing.response().recipientPubkey())
                .amount(existing.response().amount())
                .keepToken(null)
                .reclaimedToken(existing.response().reclaimedToken())
                .dmEventId(existing.response().dmEventId())
                .faceValue(existing.response().faceValue())
                .faceUnit(existing.response().faceUnit())
                .faceDecimals(existing.response().faceDecimals())
                .voucherId(existing.response().voucherId())
                .stateVersion(existing.response().stateVersion())
                .progress(existing.response().progress())
                .createdAt(existing.response().createdAt())
                .completedAt(existing.response().completedAt())
                .canCancel(existing.response().canCancel())
                .canReclaim(existing.response().canReclaim())
                .sseUrl(existing.response().sseUrl())
                .isFullSend(existing.response().isFullSend())
                .build();
        workflowStore.sends().put(sendId, new AtomicWorkflowStore.SendRecord(response, senderPubkey, existing.sendToken()));
    }

    @Override
    public List<AtomicSendResponse> history(String senderPubkey, int limit, int offset) {
        // Scans all stored sends, keeps the sender's own, sorts newest createdAt first, then
        // pages: offset 20 and limit 10 give the 21st to 30th newest; a negative value makes skip
        // or limit throw IllegalArgumentException.
        return workflowStore.sends().values().stream()
                .filter(record -> record.senderPubkey().equals(senderPubkey))
                .map(AtomicWorkflowStore.SendRecord::response)
                .sorted(Comparator.comparing(AtomicSendResponse::createdAt).reversed())
                .skip(offset)
                .limit(limit)
                .toList();
    }

    /**
     * Stored keys are scoped to the sender and the operation with its send, so a key that another
     * sender or another operation stored is not found here.
     */
    private static String scopedKey(String idempotencyKey, String senderPubkey, String operation) {
        // Example: sender pk, operation cancel:as_1 and key k give the stored key
        // pk|cancel:as_1|k.
        return senderPubkey + "|" + operation + "|" + idempotencyKey;
    }

    private Optional<AtomicSendResponse> checkIdempotency(String idempotencyKey, String senderPubkey, String operation) {
        // Without a client key every call is treated as new and nothing is looked up.
        if (idempotencyKey == null) return Optional.empty();
        return idempotencyKeyRepository.findById(scopedKey(idempotencyKey, senderPubkey, operation))
                .filter(entity -> entity.getResponseJson() != null)
                .flatMap(entity -> {
                    // Stored JSON that cannot be read back as AtomicSendResponse is logged and
                    // treated as a miss, so the operation runs again instead of failing.
                    try {
                        return Optional.of(objectMapper.readValue(entity.getResponseJson(), AtomicSendResponse.class));
                    } catch (Exception e) {
                        log.warn("idempotency_deserialize_failed key={}", idempotencyKey);
                        return Optional.empty();
                    }
                });
    }

    private void persistIdempotency(String idempotencyKey, String senderPubkey, String operation, Object response) {
        if (idempotencyKey == null) return;
        // Serialization or save failures are only logged; the caller still returns its response,
        // and a later retry with the same key runs the operation again.
        try {
            String json = objectMapper.writeValueAsString(response);
            idempotencyKeyRepository.save(new IdempotencyKeyEntity(scopedKey(idempotencyKey, senderPubkey, operation), json));
        } catch (Exception e) {
            log.warn("idempotency_persist_failed key={} reason={}", idempotencyKey, e.getMessage());
        }
    }

    private AtomicSendResponse rebuild(AtomicSendResponse existing,
                                       String status,
                                       String message,
                                       String reclaimedToken,
                                       boolean canCancel) {
        // stateVersion goes from null to 1 or up by one, so 1 after initiate becomes 2; the
        // progress label is the lowercased status, such as cancelled, completedAt is reset to now
        // and canReclaim is always false.
        return AtomicSendResponse.builder()
                .sendId(existing.sendId())
                .status(status)
                .message(message)
                .recipientPubkey(existing.recipientPubkey())
                .amount(existing.amount())
                .keepToken(existing.keepToken())
                .reclaimedToken(reclaimedToken)
                .dmEventId(existing.dmEventId())
                .faceValue(existing.faceValue())
                .faceUnit(existing.faceUnit())
                .faceDecimals(existing.faceDecimals())
                .voucherId(existing.voucherId())
                .stateVersion(existing.stateVersion() == null ? 1 : existing.stateVersion() + 1)
                .progress(new AtomicSendResponse.ProgressInfo(3, 3, status.toLowerCase(), 100))
                .createdAt(existing.createdAt())
                .completedAt(Instant.now())
                .canCancel(canCancel)
                .canReclaim(false)
                .sseUrl(existing.sseUrl())
                .isFullSend(existing.isFullSend())
                .build();
    }

    private Optional<AtomicWorkflowStore.SendRecord> getOwnedSend(String sendId, String senderPubkey) {
        AtomicWorkflowStore.SendRecord sendRecord = workflowStore.sends().get(sendId);
        // A null record and a record owned by someone else both give empty, so callers cannot tell
        // the two apart.
        if (sendRecord == null || !sendRecord.senderPubkey().equals(senderPubkey)) {
            return Optional.empty();
        }
        return Optional.of(sendRecord);
    }

    private AtomicWorkflowStore.SendRecord requiredOwnedSend(String sendId, String senderPubkey) {
        // Both the missing and the foreign case surface as IllegalArgumentException with a
        // not-found message.
        return getOwnedSend(sendId, senderPubkey)
                .orElseThrow(() -> new IllegalArgumentException("Send not found: " + sendId));
    }
}
