package xyz.lanlevio.gateway.rest.adapter;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import nostr.crypto.bech32.Bech32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.dm.ClaimTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmRequest;
import xyz.lanlevio.gateway.api.dto.dm.SendTokenDmResponse;
import xyz.lanlevio.gateway.api.dto.dm.TokenDmListResponse;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendResult;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * Adapter implementing TokenDmTransferPort using wallet-core DmService and TokenCodec.
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>Send Cashu tokens via Nostr DMs</li>
 *   <li>List received token messages</li>
 *   <li>Claim tokens through the token receiver callback</li>
 *   <li>Auto-claim mode support</li>
 *   <li>Subscription handlers notified of incoming tokens</li>
 *   <li>Acknowledgment messages to senders</li>
 * </ul>
 *
 * @see TokenDmTransferPort
 * @see DmService
 * @see TokenCodec
 */
public class TokenDmTransferAdapter implements TokenDmTransferPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDmTransferAdapter.class);

    private final DmService dmService;
    private final TokenCodec tokenCodec;
    private final TokenReceiver tokenReceiver;
    private final String selfPubkeyHex;
    private final List<String> defaultRelays;

    /** Cache of received tokens by event ID */
    private final Map<String, ReceivedTokenDm> receivedTokens = new ConcurrentHashMap<>();

    /** Active subscription handlers */
    private final List<Consumer<ReceivedTokenDm>> subscriptionHandlers = new CopyOnWriteArrayList<>();

    /** Auto-claim mode flag */
    private volatile boolean autoClaimEnabled = false;

    /** Auto-send acknowledgments flag */
    private volatile boolean sendAcknowledgmentsEnabled = true;

    /** DM subscription handle */
    private volatile AutoCloseable dmSubscription;

    /** Optional NIP-60 publisher for cross-instance wallet sync */
    private volatile Nip60TokenPublisher nip60Publisher;
    private volatile String nip60DefaultWalletDTag = "default";
    private volatile boolean nip60PublishEnabled = false;

    /** Optional transaction recorder for tracking voucher transactions */
    private volatile TransactionRecorder transactionRecorder;
    private volatile boolean transactionTrackingEnabled = false;

    /**
     * Functional interface for the token receiver callback.
     * <p>
     * Implementations claim the token for the wallet.
     */
    @FunctionalInterface
    public interface TokenReceiver {
        /**
         * Receive and claim a token string.
         *
         * @param tokenString the encoded cashu token
         * @param unit the expected unit (may be null)
         * @return the amount claimed
         * @throws Exception if claiming fails
         */
        long receive(String tokenString, String unit) throws Exception;
    }

    /**
     * Functional interface for recording voucher transactions.
     *
     * <p>The method receives both face value (human-readable units) and backing
     * amount (internal redeemable units) for complete transaction tracking.
     */
    @FunctionalInterface
    public interface TransactionRecorder {
        /**
         * Record a voucher transaction.
         *
         * @param direction "voucher_sent" or "voucher_received"
         * @param voucherId The voucher ID
         * @param backingAmount The redeemable backing amount (internal units)
         * @param faceValue The display value (human-readable units)
         * @param faceUnit The face value unit (e.g., "EUR")
         * @param faceDecimals The face value decimals (e.g., 2)
         * @param issuerId The issuer identifier
         * @param recipientPubkey The counterparty's public key
         * @param memo Optional memo
         * @param nip60EventId Optional NIP-60 event ID for cross-instance sync
         * @return an identifier of the recorded transaction
         */
        String recordTransaction(
                String direction,
                String voucherId,
                long backingAmount,
                Long faceValue,
                String faceUnit,
                Integer faceDecimals,
                String issuerId,
                String recipientPubkey,
                String memo,
                String nip60EventId);
    }

    /**
     * Functional interface for publishing proofs to NIP-60 for cross-instance sync.
     */
    @FunctionalInterface
    public interface Nip60TokenPublisher {
        /**
         * Publish proofs to the recipient's NIP-60 wallet for cross-instance access.
         *
         * @param recipientPubkey The recipient's Nostr pubkey
         * @param walletDTag The wallet identifier (typically "default")
         * @param mintUrl The mint URL for these proofs
         * @param proofs The proof data to publish
         * @return The NIP-60 wallet event ID
         */
        String publishProofsForRecipient(String recipientPubkey, String walletDTag,
                                         String mintUrl, List<ProofData> proofs);
    }

    /**
     * Simple proof data holder for NIP-60 publishing.
     */
    public record ProofData(long amount, String secret, String c, String id) {}

    /**
     * Creates a new TokenDmTransferAdapter.
     *
     * @param dmService the DM service from wallet-core
     * @param tokenCodec the token codec for decoding tokens
     * @param tokenReceiver callback to claim received tokens
     * @param selfPubkeyHex this instance's Nostr public key (hex)
     * @param defaultRelays default relay URLs for DM delivery
     */
    public TokenDmTransferAdapter(
            DmService dmService,
            TokenCodec tokenCodec,
            TokenReceiver tokenReceiver,
            String selfPubkeyHex,
            List<String> defaultRelays
    ) {
        this.dmService = Objects.requireNonNull(dmService, "dmService");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
        this.tokenReceiver = Objects.requireNonNull(tokenReceiver, "tokenReceiver");
        this.selfPubkeyHex = Objects.requireNonNull(selfPubkeyHex, "selfPubkeyHex");
        // A null relay list becomes an empty list. List.copyOf makes later changes to the caller's
        // list invisible here and rejects null elements.
        this.defaultRelays = defaultRelays != null ? List.copyOf(defaultRelays) : List.of();
    }

    // ========== Send Operations ==========

    @Override
    public SendTokenDmResponse sendToken(SendTokenDmRequest request) {
        // Only the recipient and the token are required. Memo, voucher and face-value fields may
        // be null and are passed through as given.
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(request.recipientPubkey(), "recipientPubkey");
        Objects.requireNonNull(request.token(), "token");

        // Only whether a memo is present is logged, never its content.
        LOGGER.info("token_dm_transfer send_token recipient={} memo={}",
                truncatePubkey(request.recipientPubkey()),
                request.memo() != null ? "present" : "absent");

        try {
            // Parse token to get amount and unit
            TokenEnvelope envelope = tokenCodec.decode(request.token());
            // The amount is the sum of the proof amounts: proofs of 8, 2 and 1 give 11. It is used
            // for the amount hint, the response and the sent transaction record.
            long amount = envelope.proofs().stream()
                    .mapToLong(p -> p.amount())
                    .sum();
            String unit = envelope.unit();

            // Validate recipient pubkey format
            String recipientHex = normalizePubkey(request.recipientPubkey());
            // A failed npub decode yields null, which is rejected here together with any result
            // that is not 64 characters long (32 bytes in hex).
            if (recipientHex == null || recipientHex.length() != 64) {
                throw new InvalidRecipientException(request.recipientPubkey(),
                        "Invalid pubkey format. Expected 64-char hex or npub");
            }

            // Build TokenTransferMessage for consistent serialization
            TokenTransferMessage message = TokenTransferMessage.builder(request.token())
                    .memo(request.memo())
                    .amountHint(amount)
                    .unit(unit)
                    .voucherId(request.voucherId())
                    .faceValue(request.faceValue())
                    .faceUnit(request.faceUnit())
                    .faceDecimals(request.faceDecimals())
                    .tokenAmount(request.tokenAmount())
                    .backingStrategy(request.backingStrategy())
                    .issuerId(request.issuerId())
                    .build();

            LOGGER.info("token_dm_transfer message_built face_value={} face_unit={} token_amount={} backing_strategy={}",
                    message.faceValue(), message.faceUnit(), message.tokenAmount(), message.backingStrategy());

            // Send DM through DmService
            DmSendRequest dmRequest = new DmSendRequest(
                    recipientHex,
                    message.toJson(),
                    Instant.now(),
                    List.of(),
                    request.relayUrls() != null && !request.relayUrls().isEmpty()
                            ? request.relayUrls()
                            : defaultRelays
            );

            // The DM goes out first. NIP-60 publishing and recording come afterwards, and their
            // failures are only logged, so neither undoes or fails a send that has already
            // happened.
            DmSendResult result = dmService.send(dmRequest);

            // Determine which relays were used
            List<String> relaysPublished = request.relayUrls() != null && !request.relayUrls().isEmpty()
                    ? request.relayUrls()
                    : defaultRelays;

            LOGGER.info("token_dm_transfer send_success event_id={} amount={} unit={}",
                    result.eventId(), amount, unit);

            // NIP-60: Publish proofs for cross-instance sync if enabled
            String nip60EventId = null;
            // Publishing needs both the flag and a publisher. With either missing, nip60EventId
            // stays null in the record and the response.
            if (nip60PublishEnabled && nip60Publisher != null) {
                try {
                    nip60EventId = publishToNip60(recipientHex, envelope);
                    LOGGER.info("token_dm_transfer nip60_publish_success event_id={}", nip60EventId);
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer nip60_publish_failed error={}", e.getMessage());
                    // Don't fail the send if NIP-60 publishing fails
                }
            }

            // Record transaction if enabled
            if (transactionTrackingEnabled && transactionRecorder != null) {
                try {
                    transactionRecorder.recordTransaction(
                            "voucher_sent",
                            request.voucherId(),
                            amount,
                            request.faceValue(),
                            request.faceUnit(),
                            request.faceDecimals(),
                            request.issuerId(),
                            recipientHex,
                            request.memo(),
                            nip60EventId
                    );
                    LOGGER.debug("token_dm_transfer transaction_recorded type=sent");
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer transaction_record_failed error={}", e.getMessage());
                    // Don't fail the send if transaction recording fails
                }
            }

            return SendTokenDmResponse.builder()
                    .eventId(result.eventId())
                    .senderPubkey(selfPubkeyHex)
                    .recipientPubkey(recipientHex)
                    .amount(amount)
                    .unit(unit)
                    .memo(request.memo())
                    .relaysPublished(relaysPublished)
                    .sentAt(Instant.now())
                    .status("sent")
                    .nip60EventId(nip60EventId)
                    .build();

        } catch (InvalidRecipientException e) {
            // This is rethrown ahead of the generic catch so it is not wrapped as a token or relay
            // failure.
            throw e;
        } catch (Exception e) {
            LOGGER.error("token_dm_transfer send_failed error={}", e.getMessage(), e);
            // Any failure whose message contains the substring "token" becomes
            // InvalidTokenException, whatever threw it, including dmService.send. Every other
            // failure becomes RelayPublishException, so rewording an exception message can change
            // which type callers see.
            if (e.getMessage() != null && e.getMessage().contains("token")) {
                throw new InvalidTokenException("Failed to parse token: " + e.getMessage(), e);
            }
            throw new RelayPublishException(
                    "Failed to send token DM: " + e.getMessage(),
                    request.relayUrls() != null ? request.relayUrls() : defaultRelays,
                    e
            );
        }
    }

    // ========== Query Operations ==========

    @Override
    public TokenDmListResponse listReceivedTokens(String status, int limit, int offset) {
        // Sanitize pagination parameters
        limit = Math.min(Math.max(1, limit), 100);
        // limit has been clamped to 1..100 (0 becomes 1, 500 becomes 100), and a negative offset
        // becomes 0.
        offset = Math.max(0, offset);

        // A null or empty status returns every entry. Entries are ordered newest first by
        // receivedAt.
        List<ReceivedTokenDm> filtered = receivedTokens.values().stream()
                .filter(t -> status == null || status.isEmpty() || status.equals(t.status()))
                .sorted((a, b) -> b.receivedAt().compareTo(a.receivedAt())) // newest first
                .toList();

        // total counts the filtered entries before paging, so callers can compute the number of
        // pages.
        int total = filtered.size();
        List<ReceivedTokenDm> page = filtered.stream()
                .skip(offset)
                .limit(limit)
                .toList();

        return TokenDmListResponse.of(page, total, limit, offset);
    }

    @Override
    public Optional<ReceivedTokenDm> getReceivedToken(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        // An unknown id gives an empty Optional. claim, reject and delete throw
        // TokenDmNotFoundException instead.
        return Optional.ofNullable(receivedTokens.get(eventId));
    }

    // ========== Claim Operations ==========

    @Override
    public synchronized ClaimTokenDmResponse claimToken(String eventId) {
        Objects.requireNonNull(eventId, "eventId");

        ReceivedTokenDm tokenDm = receivedTokens.get(eventId);
        if (tokenDm == null) {
            throw new TokenDmNotFoundException(eventId);
        }

        // The claimed check comes first, so a claimed token reports already-claimed rather than
        // not-claimable.
        if ("claimed".equals(tokenDm.status())) {
            throw new TokenAlreadyClaimedException(eventId);
        }

        if (!tokenDm.isClaimable()) {
            // Expiry only selects the exception type. Any non-claimable entry that is not past
            // expiresAt gets the generic claim failure.
            if (tokenDm.expiresAt() != null && Instant.now().isAfter(tokenDm.expiresAt())) {
                throw new TokenExpiredException(eventId);
            }
            throw new TokenClaimFailedException(eventId, "Token is not in claimable state");
        }

        LOGGER.info("token_dm_transfer claim_token event_id={} amount={}", eventId, tokenDm.amount());

        try {
            // Claim the token through the receiver callback
            long amountReceived = tokenReceiver.receive(tokenDm.token(), null);

            // Update status to claimed
            Instant claimedAt = Instant.now();
            // This copy rebuilds every field of the stored entry. The same field list appears in
            // the failed and rejected copies, so a field added to ReceivedTokenDm must be added to
            // all three or it is dropped on any status change.
            ReceivedTokenDm claimed = ReceivedTokenDm.builder()
                    .eventId(tokenDm.eventId())
                    .senderPubkey(tokenDm.senderPubkey())
                    .amount(tokenDm.amount())
                    .unit(tokenDm.unit())
                    .voucherId(tokenDm.voucherId())
                    .faceValue(tokenDm.faceValue())
                    .faceUnit(tokenDm.faceUnit())
                    .faceDecimals(tokenDm.faceDecimals())
                    .tokenAmount(tokenDm.tokenAmount())
                    .backingStrategy(tokenDm.backingStrategy())
                    .issuerId(tokenDm.issuerId())
                    .token(tokenDm.token())
                    .memo(tokenDm.memo())
                    .receivedAt(tokenDm.receivedAt())
                    .status("claimed")
                    .claimedAt(claimedAt)
                    .expiresAt(tokenDm.expiresAt())
                    .relays(tokenDm.relays())
                    .build();
            // The entry is stored as claimed before the acknowledgment and the recording. Failures
            // in either are only logged, so a successful receive always leaves the entry claimed.
            receivedTokens.put(eventId, claimed);

            // Send acknowledgment to sender if enabled
            boolean ackSent = false;
            if (sendAcknowledgmentsEnabled && tokenDm.senderPubkey() != null) {
                try {
                    // The acknowledgment reports the amount the receiver returned, not the amount
                    // stored in the entry.
                    sendAcknowledgment(tokenDm.senderPubkey(), amountReceived, tokenDm.unit());
                    ackSent = true;
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer ack_failed sender={} error={}",
                            truncatePubkey(tokenDm.senderPubkey()), e.getMessage());
                }
            }

            LOGGER.info("token_dm_transfer claim_success event_id={} amount={} face_value={} face_unit={}",
                    eventId, amountReceived, tokenDm.faceValue(), tokenDm.faceUnit());

            // Record transaction if enabled
            if (transactionTrackingEnabled && transactionRecorder != null) {
                try {
                    // The received record uses the claimed amount, and the sender as counterparty.
                    transactionRecorder.recordTransaction(
                            "voucher_received",
                            tokenDm.voucherId(),
                            amountReceived,
                            tokenDm.faceValue(),
                            tokenDm.faceUnit(),
                            tokenDm.faceDecimals(),
                            tokenDm.issuerId(),
                            tokenDm.senderPubkey(),
                            tokenDm.memo(),
                            null  // NIP-60 event ID not available for received tokens
                    );
                    LOGGER.debug("token_dm_transfer transaction_recorded type=received");
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer transaction_record_failed error={}", e.getMessage());
                    // Don't fail the claim if transaction recording fails
                }
            }

            return ClaimTokenDmResponse.builder()
                    .eventId(eventId)
                    .amountClaimed(amountReceived)
                    .unit(tokenDm.unit())
                    .faceValue(tokenDm.faceValue())
                    .faceUnit(tokenDm.faceUnit())
                    .tokenAmount(tokenDm.tokenAmount())
                    .backingStrategy(tokenDm.backingStrategy())
                    .issuerId(tokenDm.issuerId())
                    .senderPubkey(tokenDm.senderPubkey())
                    .recipientPubkey(selfPubkeyHex)
                    .claimedAt(claimedAt)
                    .newBalance(null) // balance not available here
                    .acknowledgmentSent(ackSent)
                    .build();

        } catch (TokenAlreadyClaimedException | TokenExpiredException e) {
            // These pass through unchanged if the receiver throws them, and then the stored entry
            // keeps its old status. Every other exception marks the entry failed and is wrapped in
            // TokenClaimFailedException.
            throw e;
        } catch (Exception e) {
            LOGGER.error("token_dm_transfer claim_failed event_id={} error={}", eventId, e.getMessage(), e);

            // Update status to failed
            ReceivedTokenDm failed = ReceivedTokenDm.builder()
                    .eventId(tokenDm.eventId())
                    .senderPubkey(tokenDm.senderPubkey())
                    .amount(tokenDm.amount())
                    .unit(tokenDm.unit())
                    .voucherId(tokenDm.voucherId())
                    .faceValue(tokenDm.faceValue())
                    .faceUnit(tokenDm.faceUnit())
                    .faceDecimals(tokenDm.faceDecimals())
                    .tokenAmount(tokenDm.tokenAmount())
                    .backingStrategy(tokenDm.backingStrategy())
                    .issuerId(tokenDm.issuerId())
                    .token(tokenDm.token())
                    .memo(tokenDm.memo())
                    .receivedAt(tokenDm.receivedAt())
                    .status("failed")
                    .claimedAt(null)
                    .expiresAt(tokenDm.expiresAt())
                    .relays(tokenDm.relays())
                    .build();
            // The failed status is stored before the wrapped exception is thrown.
            receivedTokens.put(eventId, failed);

            throw new TokenClaimFailedException(eventId, e.getMessage(), e);
        }
    }

    @Override
    public synchronized void rejectToken(String eventId) {
        Objects.requireNonNull(eventId, "eventId");

        ReceivedTokenDm tokenDm = receivedTokens.get(eventId);
        if (tokenDm == null) {
            throw new TokenDmNotFoundException(eventId);
        }

        if ("claimed".equals(tokenDm.status())) {
            LOGGER.info("token_dm_transfer reject_skipped_claimed event_id={}", eventId);
            return;
        }

        LOGGER.info("token_dm_transfer reject_token event_id={}", eventId);

        ReceivedTokenDm rejected = ReceivedTokenDm.builder()
                .eventId(tokenDm.eventId())
                .senderPubkey(tokenDm.senderPubkey())
                .amount(tokenDm.amount())
                .unit(tokenDm.unit())
                .voucherId(tokenDm.voucherId())
                .faceValue(tokenDm.faceValue())
                .faceUnit(tokenDm.faceUnit())
                .faceDecimals(tokenDm.faceDecimals())
                .tokenAmount(tokenDm.tokenAmount())
                .backingStrategy(tokenDm.backingStrategy())
                .issuerId(tokenDm.issuerId())
                .token(tokenDm.token())
                .memo(tokenDm.memo())
                .receivedAt(tokenDm.receivedAt())
                .status("rejected")
                .claimedAt(null)
                .expiresAt(tokenDm.expiresAt())
                .relays(tokenDm.relays())
                .build();
        receivedTokens.put(eventId, rejected);
    }

    @Override
    public void deleteToken(String eventId) {
        Objects.requireNonNull(eventId, "eventId");

        // The entry is removed and checked for absence in one step.
        if (receivedTokens.remove(eventId) == null) {
            throw new TokenDmNotFoundException(eventId);
        }

        LOGGER.info("token_dm_transfer delete_token event_id={}", eventId);
    }

    // ========== Subscription Operations ==========

    @Override
    public AutoCloseable subscribeToTokenDms(Consumer<ReceivedTokenDm> handler) {
        Objects.requireNonNull(handler, "handler");

        // The handler is added before the catch-up fetch, so messages found during catch-up are
        // delivered to it as well.
        subscriptionHandlers.add(handler);
        ensureDmSubscription();

        LOGGER.info("token_dm_transfer subscription_added handler_count={}", subscriptionHandlers.size());

        // Closing this handle removes only this handler. CopyOnWriteArrayList lets removal happen
        // while processDmMessage is iterating the handlers.
        return () -> {
            subscriptionHandlers.remove(handler);
            LOGGER.info("token_dm_transfer subscription_removed handler_count={}", subscriptionHandlers.size());
        };
    }

    /**
     * Ensures the DM subscription is active.
     * <p>
     * Performs a catch-up fetch of the most recent DMs and processes them.
     */
    private synchronized void ensureDmSubscription() {
        // The method is synchronized, so concurrent subscribers do not run the catch-up at the
        // same time. It returns early only when dmSubscription is non-null.
        if (dmSubscription != null) {
            return;
        }

        // One-time catch-up fetch of recent messages
        try {
            // A failed catch-up is only logged, and the subscription is still reported as started.
            List<DmMessage> recent = dmService.list(DmService.DmQuery.recent(100));
            for (DmMessage dm : recent) {
                processDmMessage(dm);
            }
        } catch (Exception e) {
            LOGGER.warn("token_dm_transfer dm_catchup_failed error={}", e.getMessage());
        }

        LOGGER.info("token_dm_transfer dm_subscription_started");
    }

    /**
     * Processes a DM message and extracts token information.
     */
    private void processDmMessage(DmMessage dm) {
        // Parsing comes before the cache check, so DMs that are not token transfers never enter
        // the cache. They end in TokenTransferSerializationException and are dropped at trace
        // level.
        try {
            // Try to parse as TokenTransferMessage
            TokenTransferMessage message = TokenTransferMessage.fromJson(dm.content());

            // Check if already cached
            if (receivedTokens.containsKey(dm.eventId())) {
                // Deduplication is by event id. A message seen again is neither re-notified nor
                // re-claimed, and an entry removed by deleteToken can be added again by a later
                // fetch.
                return;
            }

            // Parse token amount/unit
            long amount = message.amountHint() != null ? message.amountHint() : 0;
            String unit = message.unit();

            // A missing or zero amountHint falls back to decoding the token. For example, proofs
            // of 8, 2 and 1 give 11, and the envelope's unit then replaces the message's unit. If
            // decoding fails, the amount stays 0 and the message's unit is kept.
            if (amount == 0 && message.token() != null) {
                try {
                    TokenEnvelope envelope = tokenCodec.decode(message.token());
                    amount = envelope.proofs().stream()
                            .mapToLong(p -> p.amount())
                            .sum();
                    unit = envelope.unit();
                } catch (Exception e) {
                    LOGGER.debug("token_dm_transfer token_parse_failed event_id={}", dm.eventId());
                }
            }

            // Calculate expiry
            Instant expiresAt = message.expiresAt() != null
                    ? Instant.ofEpochSecond(message.expiresAt())
                    : null;

            ReceivedTokenDm received = ReceivedTokenDm.builder()
                    .eventId(dm.eventId())
                    .senderPubkey(dm.senderPubkeyHex())
                    .amount(amount)
                    .unit(unit)
                    .voucherId(message.voucherId())
                    .faceValue(message.faceValue())
                    .faceUnit(message.faceUnit())
                    .faceDecimals(message.faceDecimals())
                    .tokenAmount(message.tokenAmount())
                    .backingStrategy(message.backingStrategy())
                    .issuerId(message.issuerId())
                    .token(message.token())
                    .memo(message.memo())
                    .receivedAt(dm.createdAt())
                    .status("pending")
                    .claimedAt(null)
                    .expiresAt(expiresAt)
                    .relays(List.of())
                    .build();

            // The entry must be cached before handlers and auto-claim run, because claimToken
            // looks it up by event id.
            receivedTokens.put(dm.eventId(), received);

            LOGGER.info("token_dm_transfer received_token event_id={} sender={} amount={}",
                    dm.eventId(), truncatePubkey(dm.senderPubkeyHex()), amount);

            // Notify subscribers
            for (Consumer<ReceivedTokenDm> handler : subscriptionHandlers) {
                try {
                    // One failing handler is logged and does not stop the others.
                    handler.accept(received);
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer handler_error error={}", e.getMessage());
                }
            }

            // Auto-claim if enabled
            if (autoClaimEnabled) {
                try {
                    // Auto-claim runs synchronously after the handlers. Handlers therefore receive
                    // the pending snapshot, not the claimed one.
                    claimToken(dm.eventId());
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer auto_claim_failed event_id={} error={}",
                            dm.eventId(), e.getMessage());
                }
            }

        } catch (TokenTransferMessage.TokenTransferSerializationException e) {
            // Not a token transfer message, ignore
            LOGGER.trace("token_dm_transfer not_token_message event_id={}", dm.eventId());
        } catch (Exception e) {
            LOGGER.debug("token_dm_transfer process_dm_failed event_id={} error={}", dm.eventId(), e.getMessage());
        }
    }

    // ========== Configuration ==========

    @Override
    public void setAutoClaim(boolean enabled) {
        this.autoClaimEnabled = enabled;
        LOGGER.info("token_dm_transfer auto_claim_set enabled={}", enabled);
    }

    @Override
    public boolean isAutoClaimEnabled() {
        return autoClaimEnabled;
    }

    @Override
    public void setSendAcknowledgments(boolean enabled) {
        this.sendAcknowledgmentsEnabled = enabled;
        LOGGER.info("token_dm_transfer send_ack_set enabled={}", enabled);
    }

    @Override
    public boolean isSendAcknowledgmentsEnabled() {
        return sendAcknowledgmentsEnabled;
    }

    // ========== NIP-60 Configuration ==========

    /**
     * Sets the NIP-60 publisher for cross-instance wallet sync.
     *
     * @param publisher the NIP-60 token publisher implementation
     */
    public void setNip60Publisher(Nip60TokenPublisher publisher) {
        this.nip60Publisher = publisher;
        LOGGER.info("token_dm_transfer nip60_publisher_set publisher={}", publisher != null);
    }

    /**
     * Enables or disables NIP-60 publishing for sent tokens.
     * <p>
     * When enabled, sent token proofs are published to the recipient's
     * NIP-60 wallet for cross-instance access.
     *
     * @param enabled true to enable NIP-60 publishing
     */
    public void setNip60PublishEnabled(boolean enabled) {
        this.nip60PublishEnabled = enabled;
        LOGGER.info("token_dm_transfer nip60_publish_set enabled={}", enabled);
    }

    /**
     * Gets whether NIP-60 publishing is enabled.
     *
     * @return true if NIP-60 publishing is enabled
     */
    public boolean isNip60PublishEnabled() {
        return nip60PublishEnabled;
    }

    /**
     * Sets the default wallet d-tag for NIP-60 publishing.
     *
     * @param dTag the wallet d-tag (default: "default")
     */
    public void setNip60DefaultWalletDTag(String dTag) {
        // null resets the d-tag to "default" rather than storing null.
        this.nip60DefaultWalletDTag = dTag != null ? dTag : "default";
    }

    /**
     * Sets the transaction recorder for tracking voucher transactions.
     * <p>
     * When set and transaction tracking is enabled, the adapter records
     * voucher send/receive transactions through the recorder.
     *
     * @param recorder the transaction recorder implementation
     */
    public void setTransactionRecorder(TransactionRecorder recorder) {
        this.transactionRecorder = recorder;
        LOGGER.info("token_dm_transfer transaction_recorder_set recorder={}", recorder != null);
    }

    /**
     * Enables or disables transaction tracking for voucher operations.
     * <p>
     * When enabled, sends and receives of voucher tokens are recorded
     * through the transaction recorder.
     *
     * @param enabled true to enable transaction tracking
     */
    public void setTransactionTrackingEnabled(boolean enabled) {
        this.transactionTrackingEnabled = enabled;
        LOGGER.info("token_dm_transfer transaction_tracking_set enabled={}", enabled);
    }

    /**
     * Gets whether transaction tracking is enabled.
     *
     * @return true if transaction tracking is enabled
     */
    public boolean isTransactionTrackingEnabled() {
        return transactionTrackingEnabled;
    }

    // ========== Internal Helpers ==========

    /**
     * Sends an acknowledgment message to the sender.
     */
    private void sendAcknowledgment(String recipientPubkey, long amount, String unit) {
        // A null unit defaults to "sats": 21 with no unit gives "Received 21 sats. Thank you!".
        String content = String.format("Received %d %s. Thank you!", amount,
                unit != null ? unit : "sats");

        DmSendRequest ackRequest = new DmSendRequest(
                recipientPubkey,
                content,
                Instant.now(),
                List.of()
        );

        dmService.send(ackRequest);
    }

    /**
     * Publishes sent token proofs to NIP-60 for cross-instance wallet sync.
     *
     * @param recipientPubkey the recipient's Nostr pubkey (hex)
     * @param envelope the decoded token envelope containing proofs
     * @return the NIP-60 event ID
     */
    private String publishToNip60(String recipientPubkey, TokenEnvelope envelope) {
        // Extract mint URL from envelope
        String mintUrl = envelope.mintUrl();
        // "unknown" is substituted only when there are proofs. A null mint URL with no proofs is
        // passed on as null.
        if (mintUrl == null && !envelope.proofs().isEmpty()) {
            // Fallback to unknown if mint URL not in envelope
            mintUrl = "unknown";
        }

        // Convert wallet-core proofs to ProofData for NIP-60 publisher
        List<ProofData> proofDataList = envelope.proofs().stream()
                .map(p -> new ProofData(
                        p.amount(),
                        bytesToHex(p.secret()),
                        p.cHex(),
                        p.keysetId()
                ))
                .collect(Collectors.toList());

        return nip60Publisher.publishProofsForRecipient(
                recipientPubkey,
                nip60DefaultWalletDTag,
                mintUrl,
                proofDataList
        );
    }

    /**
     * Converts a byte array to hex string.
     *
     * @param bytes the byte array to convert
     * @return hex string representation
     */
    private static String bytesToHex(byte[] bytes) {
        // A null or empty secret becomes an empty string.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x formats a negative byte as its unsigned value, so -1 becomes "ff". The result
            // is always two characters per byte.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Normalizes a pubkey to hex format.
     * Handles both hex and bech32 (npub) formats.
     */
    private String normalizePubkey(String pubkey) {
        if (pubkey == null) {
            return null;
        }

        // Surrounding whitespace is dropped before the prefix check.
        pubkey = pubkey.trim();

        // The prefix match is case-sensitive. Anything else is lowercased and treated as hex, and
        // its length is checked by the caller.
        if (pubkey.startsWith("npub1")) {
            // Convert bech32 to hex using the Bech32 utility
            try {
                return bech32ToHex(pubkey);
            } catch (Exception e) {
                LOGGER.debug("token_dm_transfer bech32_decode_failed pubkey={}", pubkey);
                return null;
            }
        }

        // Otherwise treat as hex (lowercased)
        return pubkey.toLowerCase();
    }

    /**
     * Converts bech32 npub to hex pubkey.
     * Handles both hex input (passthrough) and npub format (decode to hex).
     */
    private String bech32ToHex(String npub) throws Exception {
        // normalizePubkey only calls this with an npub1 prefix. The passthrough covers other
        // callers.
        if (!npub.startsWith("npub1")) {
            // Already hex or invalid format, return as-is
            return npub;
        }
        return Bech32.fromBech32(npub);
    }

    /**
     * Truncates a pubkey for logging.
     */
    private String truncatePubkey(String pubkey) {
        // Null and strings under 12 characters are returned unchanged. A 64-character key becomes
        // the first 8 characters, "...", and the last 4.
        if (pubkey == null || pubkey.length() < 12) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 4);
    }
}
