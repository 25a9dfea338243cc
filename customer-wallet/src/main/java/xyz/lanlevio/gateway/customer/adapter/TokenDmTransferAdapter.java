/*
 * Sends Cashu tokens to a Nostr pubkey as direct messages and keeps an index of token messages it
 * receives, which callers can list, fetch, claim, reject or delete. A send decodes the token to
 * total its proofs and builds a transfer message. That message goes out as one DM, or, when its
 * UTF-8 JSON exceeds the configured direct limit, as a series of chunk DMs whose acked relays are
 * intersected. After publishing, the send mirrors the event, stores a sender-side loopback record,
 * and runs optional notification, NIP-60, transaction and redemption hooks whose failures are only
 * logged. Inbound DMs reach processDmMessage through a catch-up listing and a gift-wrap
 * subscription opened by subscribeToTokenDms; plain payloads are stored at once, and chunk
 * payloads go through the assembler until complete. Records live in the received-token store,
 * while token strings also sit in a bounded cache keyed by event id that expires entries 30
 * minutes after they are written.
 */
package xyz.lanlevio.gateway.customer.adapter;

import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.customer.relay.NostrEventDtoMapper;
import xyz.lanlevio.gateway.customer.relay.RelayIngestPump;
import xyz.lanlevio.gateway.customer.sse.SseEmitterManager;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendResult;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkAssembler;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmCodec;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmCompressor;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmConfig;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmProcessingException;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.ChunkedDmSendException;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.OversizeDirectMessageException;
import xyz.lanlevio.wallet.core.nostr.dm.chunking.TransferIdGenerator;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Adapter implementation for token DM transfer operations.
 *
 * <p>Handles sending Cashu tokens via Nostr DMs and receiving/claiming tokens
 * from DMs. Uses the TokenCodec from wallet-core for token encoding/decoding.</p>
 */
public class TokenDmTransferAdapter implements TokenDmTransferPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDmTransferAdapter.class);

    /**
     * Callback for recording a voucher movement. sendToken passes "voucher_sent" with the NIP-60
     * event id or null, and claimToken passes "voucher_received" with null for that id. Both
     * callers ignore the returned string, and each call is wrapped so that a thrown exception is
     * only logged.
     */
    @FunctionalInterface
    public interface TransactionRecorder {
        String recordTransaction(
                String transactionType,
                String voucherId,
                long tokenAmount,
                Long faceValue,
                String faceUnit,
                Integer faceDecimals,
                String issuerId,
                String counterpartyPubkey,
                String memo,
                String nip60EventId
        );
    }

    /**
     * Callback that maybePublishRedemption invokes only when the request's issuer id equals the
     * recipient hex (ignoring case) and a non-blank voucher id and a positive face value are
     * present. issuerPubkeyHex receives the request's issuer id exactly as it was sent.
     */
    @FunctionalInterface
    public interface RedemptionLedgerPublisher {
        void publishRedeemed(
                String voucherId,
                String issuerPubkeyHex,
                long faceValue,
                String faceUnit,
                Integer faceDecimals
        );
    }

    /**
     * Minimal proof data for NIP-60 publishing.
     *
     * <p>Converted from wallet-core Cashu Proof objects.</p>
     *
     * @param amount Amount in smallest unit
     * @param secret Secret hex
     * @param c C value hex (blind signature point)
     * @param id Keyset ID
     */
    public record ProofData(long amount, String secret, String c, String id) {
    }

    /**
     * Interface for publishing tokens to NIP-60.
     */
    @FunctionalInterface
    public interface Nip60TokenPublisher {
        /**
         * Publish proofs to NIP-60 for the recipient.
         *
         * @param ownerNostrPubkey Owner's Nostr pubkey
         * @param dTag Wallet d tag
         * @param mintUrl Mint URL
         * @param proofs Proof data
         * @return The Nostr event ID of the published proofs
         */
        String publishProofsForRecipient(
                String ownerNostrPubkey,
                String dTag,
                String mintUrl,
                List<ProofData> proofs
        );
    }

    private final DmService dmService;
    private final TokenCodec tokenCodec;
    /**
     * Identity this adapter receives under. It is the #p filter value of the gift-wrap
     * subscription, the last fallback sender in resolveAuthenticatedSenderPubkey, and the
     * recipient assumed for a DM that carries neither a p tag nor a recipient.
     */
    private final String selfPubkeyHex;
    /**
     * Immutable copy that is never used to address a DM. Sends use the request's relays or an
     * empty list; this list is only reported inside RelayPublishException when a send fails.
     */
    private final List<String> defaultRelays;
    /**
     * Supplies the direct-send byte limit, the enabled flag and per-recipient chunking check, the
     * catch-up listing size, and compression settings. It also configures the chunk codec and the
     * assembler.
     */
    private final ChunkedDmConfig chunkingConfig;
    private final ChunkedDmCodec chunkedDmCodec;
    private final ChunkedDmCompressor chunkedDmCompressor;
    private final TransferIdGenerator transferIdGenerator;
    /**
     * Holds chunked transfers whose parts have only partly arrived. Stale entries are dropped
     * through onExpiredAssembly, and its pending count feeds the inflight metric each time a DM is
     * processed.
     */
    private final ChunkAssembler chunkAssembler;
    private final TokenDmChunkingMetrics chunkingMetrics;
    /**
     * Nullable. When null, no live gift-wrap subscription is opened and published events are not
     * stored into the cache, though SSE mirroring can still run.
     */
    private final CachingNostrGatewayDecorator cachingGateway;
    private final SseEmitterManager sseEmitterManager;
    /**
     * Keyed by event id. It holds both inbound records and the sender's own loopback records, so
     * the same store answers list, get, claim, reject and delete.
     */
    private final xyz.lanlevio.gateway.customer.adapter.dm.ReceivedTokenDmStore receivedTokensStore;

    /**
     * Cache for token values, keyed by event id.
     * TTL: 30 minutes, max size: 10000 tokens.
     */
    private final Map<String, String> tokenCache = Caffeine.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(Duration.ofMinutes(30))
            .<String, String>build()
            .asMap();

    /**
     * Subscription handlers for incoming token DMs.
     */
    private final List<Consumer<ReceivedTokenDm>> subscriptionHandlers = new CopyOnWriteArrayList<>();

    /**
     * Whether auto-claim is enabled.
     */
    private volatile boolean autoClaimEnabled = false;

    /**
     * Whether to send acknowledgments on claim.
     */
    private volatile boolean sendAcknowledgmentsEnabled = true;

    /**
     * Active DM subscription handle.
     */
    private volatile AutoCloseable dmSubscription;

    /**
     * Optional publisher fired after a successful token DM send to notify
     * the recipient's pending inbox (null disables).
     */
    private volatile IncomingNotificationPublisher incomingNotificationPublisher;

    /** Wires the incoming-notification publisher. May be set after construction. */
    public void setIncomingNotificationPublisher(IncomingNotificationPublisher publisher) {
        this.incomingNotificationPublisher = publisher;
    }

    /**
     * Optional NIP-60 publisher.
     * When set and nip60PublishEnabled is true, sent tokens will also be
     * published to the NIP-60 wallet.
     * Set via setter method.
     */
    private volatile Nip60TokenPublisher nip60Publisher;

    /**
     * Whether to publish tokens to NIP-60 on send.
     */
    private volatile boolean nip60PublishEnabled = false;

    /**
     * Default wallet d tag for NIP-60 publishing.
     */
    private volatile String nip60DefaultWalletDTag = "default";

    /**
     * Optional transaction recorder for tracking sent/received tokens.
     */
    private volatile TransactionRecorder transactionRecorder;

    /**
     * Whether to track transactions.
     */
    private volatile boolean transactionTrackingEnabled = false;

    /**
     * Optional ledger publisher invoked after a successful `send_token`
     * when the request carried an `issuer_id` matching the recipient pubkey,
     * i.e. when a user redeems (forwards) a voucher back to its issuer.
     */
    private volatile RedemptionLedgerPublisher redemptionLedgerPublisher;

    /**
     * Creates a new TokenDmTransferAdapter with dependency injection.
     *
     * @param dmService DM service from wallet-core
     * @param tokenCodec Token codec from wallet-core
     * @param selfPubkeyHex Self pubkey in hex format
     * @param defaultRelays Default relay URLs to use if none specified in request
     */
    public TokenDmTransferAdapter(DmService dmService, TokenCodec tokenCodec, String selfPubkeyHex, List<String> defaultRelays) {
        // Defaults to chunking disabled, no-op metrics, no caching gateway and an in-memory
        // received-token store, so no live subscription is ever opened by this form.
        this(dmService, tokenCodec, selfPubkeyHex, defaultRelays, ChunkedDmConfig.disabled(), TokenDmChunkingMetrics.noop(), null, new xyz.lanlevio.gateway.customer.adapter.dm.InMemoryReceivedTokenDmStore());
    }

    public TokenDmTransferAdapter(DmService dmService,
                                  TokenCodec tokenCodec,
                                  String selfPubkeyHex,
                                  List<String> defaultRelays,
                                  ChunkedDmConfig chunkingConfig,
                                  TokenDmChunkingMetrics chunkingMetrics) {
        this(dmService, tokenCodec, selfPubkeyHex, defaultRelays, chunkingConfig, chunkingMetrics, null, new xyz.lanlevio.gateway.customer.adapter.dm.InMemoryReceivedTokenDmStore());
    }

    public TokenDmTransferAdapter(DmService dmService,
                                  TokenCodec tokenCodec,
                                  String selfPubkeyHex,
                                  List<String> defaultRelays,
                                  ChunkedDmConfig chunkingConfig,
                                  TokenDmChunkingMetrics chunkingMetrics,
                                  CachingNostrGatewayDecorator cachingGateway) {
        this(dmService, tokenCodec, selfPubkeyHex, defaultRelays, chunkingConfig, chunkingMetrics, cachingGateway, new xyz.lanlevio.gateway.customer.adapter.dm.InMemoryReceivedTokenDmStore());
    }

    public TokenDmTransferAdapter(DmService dmService,
                                  TokenCodec tokenCodec,
                                  String selfPubkeyHex,
                                  List<String> defaultRelays,
                                  ChunkedDmConfig chunkingConfig,
                                  TokenDmChunkingMetrics chunkingMetrics,
                                  CachingNostrGatewayDecorator cachingGateway,
                                  xyz.lanlevio.gateway.customer.adapter.dm.ReceivedTokenDmStore receivedTokensStore) {
        // Delegates with a null SSE manager, so published events are not dispatched to SSE
        // clients.
        this(dmService, tokenCodec, selfPubkeyHex, defaultRelays, chunkingConfig, chunkingMetrics, cachingGateway, receivedTokensStore, null);
    }

    /**
     * Accepts an optional {@link SseEmitterManager} to which published
     * events are mirrored. A {@code null} emitter disables the SSE
     * dispatch.
     */
    public TokenDmTransferAdapter(DmService dmService,
                                  TokenCodec tokenCodec,
                                  String selfPubkeyHex,
                                  List<String> defaultRelays,
                                  ChunkedDmConfig chunkingConfig,
                                  TokenDmChunkingMetrics chunkingMetrics,
                                  CachingNostrGatewayDecorator cachingGateway,
                                  xyz.lanlevio.gateway.customer.adapter.dm.ReceivedTokenDmStore receivedTokensStore,
                                  SseEmitterManager sseEmitterManager) {
        // The DM service, codec and own pubkey are required; every other collaborator has a
        // fallback or may stay null.
        this.dmService = Objects.requireNonNull(dmService, "dmService");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
        this.selfPubkeyHex = Objects.requireNonNull(selfPubkeyHex, "selfPubkeyHex");
        // A null list becomes empty. List.copyOf also rejects null elements and freezes the list,
        // so later changes to the caller's list are not seen here.
        this.defaultRelays = defaultRelays != null ? List.copyOf(defaultRelays) : List.of();
        // The null fallback must be resolved before the codec, compressor and assembler below are
        // built from this.chunkingConfig.
        this.chunkingConfig = chunkingConfig != null ? chunkingConfig : ChunkedDmConfig.disabled();
        this.chunkedDmCodec = new ChunkedDmCodec(this.chunkingConfig);
        this.chunkedDmCompressor = new ChunkedDmCompressor(this.chunkingConfig.compression());
        this.transferIdGenerator = new TransferIdGenerator();
        this.chunkingMetrics = chunkingMetrics != null ? chunkingMetrics : TokenDmChunkingMetrics.noop();
        // The assembler receives this::onExpiredAssembly, which reads chunkingMetrics and
        // chunkAssembler. Both are assigned by now, before any DM can be processed.
        this.chunkAssembler = new ChunkAssembler(this.chunkingConfig, this::onExpiredAssembly);
        // Resets the inflight gauge to zero, matching the freshly built assembler, which holds no
        // assemblies yet.
        this.chunkingMetrics.updateInflight(0);
        this.cachingGateway = cachingGateway;
        this.receivedTokensStore = Objects.requireNonNull(receivedTokensStore, "receivedTokensStore");
        this.sseEmitterManager = sseEmitterManager;
    }

    /** {@inheritDoc} */
    @Override
    public SendTokenDmResponse sendToken(SendTokenDmRequest request) {
        // Recipient and token are required up front. All later failures are mapped to the typed
        // exceptions in the catch blocks at the end.
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(request.recipientPubkey(), "recipientPubkey");
        Objects.requireNonNull(request.token(), "token");

        LOGGER.info("token_dm_transfer send_token recipient={} memo={}",
                truncatePubkey(request.recipientPubkey()),
                request.memo() != null ? "present" : "absent");

        try {
            // Decode the token to extract amount and unit
            TokenEnvelope envelope = tokenCodec.decode(request.token());
            // The send amount is the sum of all proof amounts in the envelope's unit. For example,
            // proofs of 8, 4 and 1 give 13.
            long amount = envelope.proofs().stream().mapToLong(p -> p.amount()).sum();
            String unit = envelope.unit();

            // Parse recipient pubkey
            String recipientHex = normalizePubkey(request.recipientPubkey());
            // Only 64-character results pass. A failed npub decode returns null, and hex of any
            // other length also fails here, while the characters themselves are not checked. Both
            // failures raise InvalidRecipientException before anything is published.
            if (recipientHex == null || recipientHex.length() != 64) {
                throw new InvalidRecipientException(
                        request.recipientPubkey(),
                        "Invalid pubkey format. Expected 64-char hex or npub");
            }

            // The sender is chosen in this order: the authenticated Nostr pubkey, then the
            // request's non-blank sender, then this adapter's own pubkey.
            String authenticatedSenderPubkey = resolveAuthenticatedSenderPubkey(request);
            // The direct path stamps the current epoch second as created-at. The chunked path
            // rebuilds the message with a null created-at, so the size tested below includes a
            // field that the chunked payload omits.
            TokenTransferMessage directMessage = buildTokenTransferMessage(request, amount, unit, authenticatedSenderPubkey, Instant.now().getEpochSecond());
            String directPayloadJson = directMessage.toJson();
            // Size is measured in UTF-8 bytes, not characters, so a memo with multi-byte
            // characters grows the payload faster than its string length.
            byte[] directPayloadBytes = directPayloadJson.getBytes(StandardCharsets.UTF_8);

            LOGGER.info("token_dm_transfer message_built face_value={} face_unit={} token_amount={} backing_strategy={} sender_pubkey={} bundle_id={} bundle_part_index={} bundle_part_count={}",
                    directMessage.faceValue(),
                    directMessage.faceUnit(),
                    directMessage.tokenAmount(),
                    directMessage.backingStrategy(),
                    truncatePubkey(directMessage.senderPubkey()),
                    directMessage.bundleId(),
                    directMessage.bundlePartIndex(),
                    directMessage.bundlePartCount());

            SendExecution execution;
            // A payload equal to the limit still goes direct. For example, with a 4096-byte limit
            // a 4096-byte payload is sent as one DM, while 4097 bytes goes to the chunked path.
            if (directPayloadBytes.length <= chunkingConfig.directSendLimitBytes()) {
                execution = sendDirectMessage(recipientHex, directPayloadJson, request.relayUrls());
            } else {
                execution = sendChunkedMessage(request, recipientHex, amount, unit, authenticatedSenderPubkey, directPayloadBytes.length);
            }

            // Honor the TokenDmTransferPort contract that `relaysAcked`
            // MUST be non-empty on success. An empty ack list means the
            // gift-wrap was published but no relay returned `OK`, so the
            // send is failed with a typed `RelayPublishException`.
            if (execution.relaysAcked() == null || execution.relaysAcked().isEmpty()) {
                LOGGER.warn("token_dm_transfer relays_acked_empty event_id={} recipient={} — failing send per contract",
                        execution.eventId(), truncatePubkey(recipientHex));
                // Thrown inside the try, this is rethrown unchanged by its own catch below rather
                // than wrapped. It fires before the loopback record, notification and hooks, so
                // none of them run for an unacknowledged send.
                throw new RelayPublishException(
                        "DM published but zero relays returned OK — gift-wrap is not on the wire",
                        defaultRelays, null);
            }
            LOGGER.info("token_dm_transfer send_success event_id={} amount={} unit={} relays_acked={}",
                    execution.eventId(), amount, unit, execution.relaysAcked().size());

            // Notify the recipient's pending inbox, unless notifications
            // are currently suppressed.
            IncomingNotificationPublisher notifier = this.incomingNotificationPublisher;
            // Runs only after at least one relay acked. It carries the face fields and bundle data
            // from the request, not the decoded amount.
            if (notifier != null && !IncomingNotificationSuppression.isSuppressed()) {
                notifier.notifyPending(
                        recipientHex,
                        authenticatedSenderPubkey,
                        execution.eventId(),
                        request.faceUnit(),
                        request.faceDecimals(),
                        request.faceValue() == null ? null : request.faceValue(),
                        request.bundleId(),
                        request.bundleTotal(),
                        request.bundlePartCount());
            }

            // Loopback (sender-side): the sender's own wallet tracks the
            // outbound send in its local DM index.
            ReceivedTokenDm loopback = ReceivedTokenDm.builder()
                    .eventId(execution.eventId())
                    .senderPubkey(authenticatedSenderPubkey)
                    .amount(amount)
                    .unit(unit)
                    .voucherId(request.voucherId())
                    .faceValue(request.faceValue())
                    .faceUnit(request.faceUnit())
                    .faceDecimals(request.faceDecimals())
                    .tokenAmount(request.tokenAmount())
                    .backingStrategy(request.backingStrategy())
                    .issuerId(request.issuerId())
                    .requestId(request.paymentRequestId())
                    .recipientPubkey(recipientHex)
                    .token(request.token())
                    .memo(request.memo())
                    .receivedAt(execution.sentAt())
                    .status("pending")
                    .claimedAt(null)
                    .expiresAt(request.expiresAt() != null
                            ? Instant.ofEpochSecond(request.expiresAt())
                            : null)
                    .relays(execution.relaysAcked())
                    .bundleId(request.bundleId())
                    .bundleTotal(request.bundleTotal())
                    .bundlePartIndex(request.bundlePartIndex())
                    .bundlePartCount(request.bundlePartCount())
                    .bundlePartId(request.bundlePartId())
                    .bundleAttempt(request.bundleAttempt())
                    .build();
            // Stores the pending record under the DM event id and notifies subscribers.
            // processDmMessage skips any event id already in the store, so if the same event later
            // arrives through a listing, no second record is created.
            storeLoopback(loopback);

            // Publish token to NIP-60 if configured
            String nip60EventId = null;
            // Uses the envelope decoded at the start of the send. A publisher failure is only
            // logged and leaves nip60EventId null, which then flows into the transaction record
            // and the response.
            if (nip60PublishEnabled && nip60Publisher != null) {
                try {
                    nip60EventId = publishToNip60(recipientHex, envelope);
                    LOGGER.info("token_dm_transfer nip60_publish_success event_id={}", nip60EventId);
                } catch (Exception e) {
                    LOGGER.warn("token_dm_transfer nip60_publish_failed error={}", e.getMessage());
                }
            }

            // Record transaction if tracking is enabled, forwarding voucher
            // metadata from the request DTO.
            if (transactionTrackingEnabled && transactionRecorder != null) {
                // Records the decoded amount, not tokenAmount from the request. A recorder failure
                // is logged and the send still succeeds.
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
                    LOGGER.warn("token_dm_transfer send_transaction_record_failed error={}", e.getMessage());
                }
            }

            // When the request carried an issuer_id matching the recipient
            // pubkey, publish a redemption entry. No-op when the recipient
            // is not the issuer or no publisher is configured.
            maybePublishRedemption(request, recipientHex);

            // relaysPublished holds only acked relays. For a chunked send these are the relays
            // that acked every chunk, and eventId is the first chunk's event id.
            return SendTokenDmResponse.builder()
                    .eventId(execution.eventId())
                    .senderPubkey(authenticatedSenderPubkey)
                    .recipientPubkey(recipientHex)
                    .amount(amount)
                    .unit(unit)
                    .memo(request.memo())
                    .relaysPublished(execution.relaysAcked())
                    .sentAt(execution.sentAt())
                    .status("sent")
                    .nip60EventId(nip60EventId)
                    .build();

        } catch (InvalidRecipientException e) {
            // Typed failures pass through unchanged so callers see the original reason; only the
            // generic catch below rewraps.
            throw e;
        } catch (OversizeDirectMessageException | ChunkedDmSendException e) {
            throw e;
        } catch (RelayPublishException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a token decode error or an exception from the DM service,
            // is classified by its message text. A message containing "token" becomes
            // InvalidTokenException; anything else becomes RelayPublishException naming the
            // request's relays or the defaults.
            LOGGER.error("token_dm_transfer send_failed error={}", e.getMessage(), e);
            if (e.getMessage() != null && e.getMessage().contains("token")) {
                throw new InvalidTokenException("Failed to parse token: " + e.getMessage(), e);
            }
            throw new RelayPublishException("Failed to send token DM: " + e.getMessage(), request.relayUrls() != null ? request.relayUrls() : defaultRelays, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public TokenDmListResponse listReceivedTokens(String callerPubkey, String status, int limit, int offset) {
        // Records come from the store already filtered by recipient and status.
        Objects.requireNonNull(callerPubkey, "callerPubkey");

        // Validate and constrain limit
        limit = Math.min(Math.max(1, limit), 100);
        // The limit was clamped to the range 1 to 100 (0 becomes 1, 500 becomes 100), and a
        // negative offset becomes 0.
        offset = Math.max(0, offset);

        // Filter and paginate
        List<ReceivedTokenDm> filtered = receivedTokensStore.listByRecipient(callerPubkey, status);

        // total counts every match before paging. With 35 matches, offset 20 and limit 10, the
        // page holds items 20 to 29 and total stays 35.
        int total = filtered.size();

        // Each page entry gets the cached token string when one exists. Entries whose cache entry
        // expired or was removed keep whatever token the store returned.
        List<ReceivedTokenDm> page = filtered.stream()
                .skip(offset)
                .limit(limit)
                .map(this::withCachedToken)
                .toList();

        return TokenDmListResponse.of(page, total, limit, offset);
    }

    /** {@inheritDoc} */
    @Override
    public Optional<ReceivedTokenDm> getReceivedToken(String callerPubkey, String eventId) {
        Objects.requireNonNull(callerPubkey, "callerPubkey");
        Objects.requireNonNull(eventId, "eventId");

        // Lookup is by event id alone; ownership is checked next.
        Optional<ReceivedTokenDm> token = receivedTokensStore.findByEventId(eventId);

        if (token.isEmpty()) {
            return Optional.empty();
        }

        // Filter by recipient pubkey (security)
        if (token.get().recipientPubkey() != null && !callerPubkey.equals(token.get().recipientPubkey())) {
            // A record with a null recipient is visible to any caller. A record addressed to
            // someone else is reported as absent rather than forbidden, so its existence is not
            // revealed.
            return Optional.empty();
        }

        return token.map(this::withCachedToken);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized ClaimTokenDmResponse claimToken(String callerPubkey, String eventId) {
        // Runs under the adapter's monitor, which it shares only with rejectToken, so the read,
        // status check and write for one record cannot interleave between these two. Auto-claim
        // also enters here from storeReceivedToken.
        Objects.requireNonNull(callerPubkey, "callerPubkey");
        Objects.requireNonNull(eventId, "eventId");

        ReceivedTokenDm tokenDm = receivedTokensStore.findByEventId(eventId).orElse(null);

        if (tokenDm == null) {
            // An unknown event id and a record owned by someone else both raise the same not-found
            // exception.
            throw new TokenDmNotFoundException(eventId);
        }

        // Security: only allow claiming tokens addressed to the caller
        if (tokenDm.recipientPubkey() != null && !callerPubkey.equals(tokenDm.recipientPubkey())) {
            LOGGER.warn("token_dm_transfer claim_denied event_id={} caller={} recipient={}",
                    eventId, truncatePubkey(callerPubkey), truncatePubkey(tokenDm.recipientPubkey()));
            // The denial is logged with truncated keys before the not-found is raised, so logs
            // show the mismatch while the caller does not.
            throw new TokenDmNotFoundException(eventId);
        }

        // If already claimed, return idempotent success
        if ("claimed".equals(tokenDm.status())) {
            // A repeat claim returns the stored claim time and amounts with acknowledgmentSent
            // false. It sends no second acknowledgment and writes no second transaction record.
            // The token comes from the cache and is null once that entry has expired.
            LOGGER.info("token_dm_transfer idempotent_claim event_id={} caller={}", eventId, truncatePubkey(callerPubkey));
            return ClaimTokenDmResponse.builder()
                    .eventId(eventId)
                    .amountClaimed(tokenDm.amount())
                    .unit(tokenDm.unit())
                    .faceValue(tokenDm.faceValue())
                    .faceUnit(tokenDm.faceUnit())
                    .tokenAmount(tokenDm.tokenAmount())
                    .backingStrategy(tokenDm.backingStrategy())
                    .issuerId(tokenDm.issuerId())
                    .senderPubkey(tokenDm.senderPubkey())
                    .recipientPubkey(callerPubkey)
                    .token(lookupCachedToken(eventId))
                    .claimedAt(tokenDm.claimedAt())
                    .newBalance(null)
                    .acknowledgmentSent(false)
                    .expiresAt(tokenDm.expiresAt())
                    .bundleId(tokenDm.bundleId())
                    .bundleTotal(tokenDm.bundleTotal())
                    .bundlePartIndex(tokenDm.bundlePartIndex())
                    .bundlePartCount(tokenDm.bundlePartCount())
                    .bundlePartId(tokenDm.bundlePartId())
                    .bundleAttempt(tokenDm.bundleAttempt())
                    .build();
        }

        // Check if token is claimable
        if (!tokenDm.isClaimable()) {
            // Among non-claimable records, only those past their expiry raise
            // TokenExpiredException; every other non-claimable state raises
            // TokenClaimFailedException.
            if (tokenDm.expiresAt() != null && Instant.now().isAfter(tokenDm.expiresAt())) {
                throw new TokenExpiredException(eventId);
            }
            throw new TokenClaimFailedException(eventId, "Token is not in claimable state");
        }

        LOGGER.info("token_dm_transfer claim_token event_id={} amount={} caller={}",
                eventId, tokenDm.amount(), truncatePubkey(callerPubkey));

        // Mark as claimed
        Instant claimedAt = Instant.now();
        // Copies every field, sets status claimed and the claim time, and clears the token. The
        // cache entry is left in place, which is how the response below can still return the token
        // string.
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
                .recipientPubkey(tokenDm.recipientPubkey())
                .token(null) // Clear token on claim
                .memo(tokenDm.memo())
                .receivedAt(tokenDm.receivedAt())
                .status("claimed")
                .claimedAt(claimedAt)
                .expiresAt(tokenDm.expiresAt())
                .relays(tokenDm.relays())
                .requestId(tokenDm.requestId())
                .bundleId(tokenDm.bundleId())
                .bundleTotal(tokenDm.bundleTotal())
                .bundlePartIndex(tokenDm.bundlePartIndex())
                .bundlePartCount(tokenDm.bundlePartCount())
                .bundlePartId(tokenDm.bundlePartId())
                .bundleAttempt(tokenDm.bundleAttempt())
                .build();

        // The claimed state is written before the acknowledgment, so a failed acknowledgment does
        // not undo the claim.
        receivedTokensStore.put(claimed);

        // Send acknowledgment if enabled
        boolean ackSent = false;
        // Sent only when acknowledgments are enabled and the sender is known. A missing amount is
        // sent as 0. Inbound records carry an empty relay list, while loopback records carry the
        // relays that acked the send.
        if (sendAcknowledgmentsEnabled && tokenDm.senderPubkey() != null) {
            try {
                sendAcknowledgment(tokenDm.senderPubkey(),
                        tokenDm.amount() != null ? tokenDm.amount() : 0,
                        tokenDm.unit(),
                        tokenDm.relays());
                // Set only after the send call returns; any exception leaves it false and is
                // logged.
                ackSent = true;
            } catch (Exception e) {
                LOGGER.warn("token_dm_transfer ack_failed sender={} error={}",
                        truncatePubkey(tokenDm.senderPubkey()), e.getMessage());
            }
        }

        LOGGER.info(
                "token_dm_transfer claim_success event_id={} amount={} face_value={} face_unit={} bundle_id={} bundle_part_index={} bundle_part_count={}",
                eventId,
                tokenDm.amount(),
                tokenDm.faceValue(),
                tokenDm.faceUnit(),
                tokenDm.bundleId(),
                tokenDm.bundlePartIndex(),
                tokenDm.bundlePartCount());

        // Record transaction if tracking is enabled
        if (transactionTrackingEnabled && transactionRecorder != null) {
            // The amount falls back to 0 when the record has none. There is no NIP-60 id on the
            // receive side, and recorder failures do not fail the claim.
            try {
                transactionRecorder.recordTransaction(
                    "voucher_received",
                    tokenDm.voucherId(),
                    tokenDm.amount() != null ? tokenDm.amount() : 0L,
                    tokenDm.faceValue(),
                    tokenDm.faceUnit(),
                    tokenDm.faceDecimals(),
                    tokenDm.issuerId(),
                    tokenDm.senderPubkey(),
                    tokenDm.memo(),
                    null // No NIP-60 event for received tokens
                );
                LOGGER.debug("token_dm_transfer transaction_recorded type=received");
            } catch (Exception e) {
                LOGGER.warn("token_dm_transfer receive_transaction_record_failed error={}", e.getMessage());
            }
        }

        // The token comes from the cache, so it is null once the 30-minute entry has expired or
        // been evicted, even for a fresh claim.
        return ClaimTokenDmResponse.builder()
                .eventId(eventId)
                .amountClaimed(tokenDm.amount())
                .unit(tokenDm.unit())
                .faceValue(tokenDm.faceValue())
                .faceUnit(tokenDm.faceUnit())
                .tokenAmount(tokenDm.tokenAmount())
                .backingStrategy(tokenDm.backingStrategy())
                .issuerId(tokenDm.issuerId())
                .senderPubkey(tokenDm.senderPubkey())
                .recipientPubkey(callerPubkey)
                .token(lookupCachedToken(eventId))
                .claimedAt(claimedAt)
                .newBalance(null)
                .acknowledgmentSent(ackSent)
                .expiresAt(tokenDm.expiresAt())
                .bundleId(tokenDm.bundleId())
                .bundleTotal(tokenDm.bundleTotal())
                .bundlePartIndex(tokenDm.bundlePartIndex())
                .bundlePartCount(tokenDm.bundlePartCount())
                .bundlePartId(tokenDm.bundlePartId())
                .bundleAttempt(tokenDm.bundleAttempt())
                .build();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void rejectToken(String callerPubkey, String eventId) {
        // Synchronized with claimToken; it uses the same not-found rule for missing or foreign
        // records.
        Objects.requireNonNull(callerPubkey, "callerPubkey");
        Objects.requireNonNull(eventId, "eventId");

        ReceivedTokenDm tokenDm = receivedTokensStore.findByEventId(eventId).orElse(null);

        if (tokenDm == null) {
            throw new TokenDmNotFoundException(eventId);
        }

        // Security check
        if (tokenDm.recipientPubkey() != null && !callerPubkey.equals(tokenDm.recipientPubkey())) {
            throw new TokenDmNotFoundException(eventId);
        }

        // A claimed record stays claimed; rejecting it returns silently without raising an error.
        if ("claimed".equals(tokenDm.status())) {
            LOGGER.info("token_dm_transfer reject_skipped_claimed event_id={}", eventId);
            return;
        }

        LOGGER.info("token_dm_transfer reject_token event_id={}", eventId);

        // Mark as rejected (clear token)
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
                .recipientPubkey(tokenDm.recipientPubkey())
                .token(null) // Clear token on reject
                .memo(tokenDm.memo())
                .receivedAt(tokenDm.receivedAt())
                .status("rejected")
                .claimedAt(null)
                .expiresAt(tokenDm.expiresAt())
                .relays(tokenDm.relays())
                .requestId(tokenDm.requestId())
                .bundleId(tokenDm.bundleId())
                .bundleTotal(tokenDm.bundleTotal())
                .bundlePartIndex(tokenDm.bundlePartIndex())
                .bundlePartCount(tokenDm.bundlePartCount())
                .bundlePartId(tokenDm.bundlePartId())
                .bundleAttempt(tokenDm.bundleAttempt())
                .build();

        // Stores the rejected record with a null token. The cache removal that follows means list
        // and get no longer return the token string.
        receivedTokensStore.put(rejected);

        // Remove token from cache
        tokenCache.remove(eventId);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteToken(String callerPubkey, String eventId) {
        // Not synchronized with claim or reject; it applies the same ownership check before
        // removing anything.
        Objects.requireNonNull(callerPubkey, "callerPubkey");
        Objects.requireNonNull(eventId, "eventId");

        ReceivedTokenDm tokenDm = receivedTokensStore.findByEventId(eventId).orElse(null);

        if (tokenDm == null) {
            throw new TokenDmNotFoundException(eventId);
        }

        // Security check
        if (tokenDm.recipientPubkey() != null && !callerPubkey.equals(tokenDm.recipientPubkey())) {
            throw new TokenDmNotFoundException(eventId);
        }

        // Removes both the record and its cached token. If a later catch-up or live listing still
        // includes this event id, processDmMessage finds no record and stores it again as pending.
        receivedTokensStore.remove(eventId);

        // Remove token from cache
        tokenCache.remove(eventId);

        LOGGER.info("token_dm_transfer delete_token event_id={}", eventId);
    }

    /**
     * Registers a handler and makes sure catch-up has run and the live subscription is open. The
     * returned handle removes only this handler; the subscription stays open until close().
     */
    public AutoCloseable subscribeToTokenDms(Consumer<ReceivedTokenDm> handler) {
        Objects.requireNonNull(handler, "handler");

        // The handler is added before ensureDmSubscription runs, so it also receives records
        // stored during the catch-up.
        subscriptionHandlers.add(handler);
        ensureDmSubscription();

        LOGGER.info("token_dm_transfer subscription_added handler_count={}", subscriptionHandlers.size());

        // Return handle to remove subscription
        return () -> {
            // CopyOnWriteArrayList.remove drops the first matching occurrence, so a handler
            // registered twice needs both handles closed.
            subscriptionHandlers.remove(handler);
            LOGGER.info("token_dm_transfer subscription_removed handler_count={}", subscriptionHandlers.size());
        };
    }

    /**
     * Guards first-time setup of dmSubscription; it is separate from the monitor used by claim and
     * reject.
     */
    private final java.util.concurrent.locks.ReentrantLock dmSubscriptionLock = new java.util.concurrent.locks.ReentrantLock();

    /**
     * Loads recent DMs and processes the token transfers among them, then opens the live
     * subscription for the DMs that arrive later.
     *
     * <p>Thread-safe: uses a lock to prevent race conditions during initialization.</p>
     */
    private void ensureDmSubscription() {
        // When no caching gateway is set, dmSubscription stays null, so every call repeats the
        // catch-up listing. Records already stored are skipped by processDmMessage.
        dmSubscriptionLock.lock();
        try {
            if (dmSubscription != null) {
                return;
            }

            try {
                // Catch-up takes up to catchupLimit recent DMs, copied into a mutable list, and
                // processes them oldest first by created-at, so chunk parts reach the assembler in
                // send order.
                List<DmMessage> recent = new ArrayList<>(dmService.list(DmService.DmQuery.recent(chunkingConfig.catchupLimit())));
                recent.sort(Comparator.comparing(DmMessage::createdAt));
                for (DmMessage dm : recent) {
                    processDmMessage(dm);
                }
            } catch (Exception e) {
                // A catch-up failure is logged and setup continues to the live subscription, so
                // later DMs are still picked up.
                LOGGER.warn("token_dm_transfer dm_catchup_failed error={}", e.getMessage());
            }

            // Only the DM service opens a gift wrap, so each new one to this identity lists the
            // recent DMs again; those already stored are skipped. Limit 0 leaves the stored ones to
            // the catch-up above.
            if (cachingGateway != null) {
                // The callback ignores the received event and relists recent DMs through the DM
                // service, processing them oldest first in the same way as the catch-up.
                dmSubscription = cachingGateway.subscribeWithCache("token-dm-transfer",
                        NostrFilterBuilder.newBuilder().kinds(RelayIngestPump.KIND_GIFT_WRAP)
                                .tag("#p", selfPubkeyHex).limit(0).build(),
                        event -> dmService.list(DmService.DmQuery.recent(chunkingConfig.catchupLimit())).stream()
                                .sorted(Comparator.comparing(DmMessage::createdAt))
                                .forEach(this::processDmMessage));
            }

            // Logged even when no gateway is set and no live subscription was opened.
            LOGGER.info("token_dm_transfer dm_subscription_started");
        } finally {
            dmSubscriptionLock.unlock();
        }
    }

    /** Closes the live DM subscription on shutdown. */
    @PreDestroy
    public void close() {
        // Reads the volatile field once and clears it before closing, so a later
        // ensureDmSubscription can open a new one. A close failure is only logged.
        AutoCloseable subscription = dmSubscription;
        if (subscription == null) {
            return;
        }
        dmSubscription = null;
        try {
            subscription.close();
        } catch (Exception e) {
            LOGGER.warn("token_dm_transfer dm_subscription_close_failed error={}", e.getMessage());
        }
    }

    /**
     * Processes a DM message and extracts token transfer data if present.
     *
     * <p>Errors are caught and logged instead of thrown:
     * a malformed DM should not disrupt processing of other DMs.</p>
     *
     * <p>This method handles both single-part token messages and chunked DM messages
     * (ChunkedDmMessage v1). Non-token messages and parse failures are silently skipped.</p>
     *
     * @param dm DM message to process
     */
    private void processDmMessage(DmMessage dm) {
        // Assembly expiry is driven by incoming DMs: stale assemblies are dropped before each DM
        // is handled, and the gauge is then refreshed.
        chunkAssembler.expireStaleAssemblies();
        chunkingMetrics.updateInflight(chunkAssembler.pendingAssemblyCount());

        try {
            // Parsing comes first. Content that is not a transfer payload throws the serialization
            // exception and goes to the chunked path, so only parsed plain payloads reach the
            // duplicate check below.
            TokenTransferMessage message = TokenTransferMessage.fromJson(dm.content());

            if (receivedTokensStore.containsKey(dm.eventId())) {
                // Already stored (e.g., via the loopback path)
                return;
            }

            // A plain payload uses the DM's own event id and its created-at as the received time.
            storeReceivedToken(toReceivedToken(dm.eventId(), dm, message, dm.createdAt()));
        } catch (TokenTransferMessage.TokenTransferSerializationException e) {
            // Not a regular token-transfer payload; try the chunked-DM v1
            // representation. The chunked path is gated internally on
            // chunkingConfig.enabled() so this call is safe to invoke
            // unconditionally.
            processChunkedDm(dm);
        } catch (Exception e) {
            // Any other failure, including store errors, is logged at debug level only, so the
            // catch-up loop moves on to the next DM.
            LOGGER.debug("token_dm_transfer process_dm_failed event_id={} error={}", dm.eventId(), e.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setAutoClaim(boolean enabled) {
        // Read at store time in storeReceivedToken, so enabling it does not claim records that are
        // already pending.
        this.autoClaimEnabled = enabled;
        LOGGER.info("token_dm_transfer auto_claim_set enabled={}", enabled);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAutoClaimEnabled() {
        return autoClaimEnabled;
    }

    /** {@inheritDoc} */
    @Override
    public void setSendAcknowledgments(boolean enabled) {
        // Read at claim time, so a change affects the next claim.
        this.sendAcknowledgmentsEnabled = enabled;
        LOGGER.info("token_dm_transfer send_ack_set enabled={}", enabled);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSendAcknowledgmentsEnabled() {
        return sendAcknowledgmentsEnabled;
    }

    /**
     * Sets the NIP-60 publisher.
     *
     * @param publisher The publisher implementation
     */
    public void setNip60Publisher(Nip60TokenPublisher publisher) {
        this.nip60Publisher = publisher;
        LOGGER.info("token_dm_transfer nip60_publisher_set publisher={}", publisher != null);
    }

    /**
     * Enables or disables NIP-60 publishing on token send.
     *
     * @param enabled True to enable, false to disable
     */
    public void setNip60PublishEnabled(boolean enabled) {
        // Both this flag and a non-null publisher are required at send time for NIP-60 publishing.
        this.nip60PublishEnabled = enabled;
        LOGGER.info("token_dm_transfer nip60_publish_set enabled={}", enabled);
    }

    /**
     * Checks if NIP-60 publishing is enabled on token send.
     *
     * @return True if enabled
     */
    public boolean isNip60PublishEnabled() {
        return nip60PublishEnabled;
    }

    /**
     * Sets the default wallet d tag for NIP-60 publishing.
     *
     * @param dTag The wallet d tag to use (default: "default")
     */
    public void setNip60DefaultWalletDTag(String dTag) {
        this.nip60DefaultWalletDTag = dTag != null ? dTag : "default";
    }

    /**
     * Sets the transaction recorder for tracking sent/received tokens.
     *
     * @param recorder The recorder implementation
     */
    public void setTransactionRecorder(TransactionRecorder recorder) {
        this.transactionRecorder = recorder;
        LOGGER.info("token_dm_transfer transaction_recorder_set recorder={}", recorder != null);
    }

    /**
     * Enables or disables transaction tracking.
     *
     * @param enabled True to enable, false to disable
     */
    public void setTransactionTrackingEnabled(boolean enabled) {
        // Both this flag and a non-null recorder are required, on send and on claim.
        this.transactionTrackingEnabled = enabled;
        LOGGER.info("token_dm_transfer transaction_tracking_set enabled={}", enabled);
    }

    /**
     * Sets the redemption-ledger publisher. When set, the gateway invokes
     * it after a successful `send_token` whose request carried an
     * `issuer_id` matching the recipient pubkey.
     *
     * @param publisher The publisher implementation
     */
    public void setRedemptionLedgerPublisher(RedemptionLedgerPublisher publisher) {
        this.redemptionLedgerPublisher = publisher;
        LOGGER.info("token_dm_transfer redemption_ledger_publisher_set publisher={}", publisher != null);
    }

    /**
     * Fire the redemption-ledger publisher when the recipient pubkey equals
     * the request's `issuer_id` (i.e. the user is forwarding a voucher
     * back to its issuer, "redeeming" it). Failures are logged and
     * swallowed — the redemption ledger is best-effort and never fails
     * the send.
     */
    private void maybePublishRedemption(SendTokenDmRequest request, String recipientHex) {
        // The volatile field is read once so that a concurrent setter cannot null it between the
        // check and the call.
        RedemptionLedgerPublisher publisher = this.redemptionLedgerPublisher;
        if (publisher == null) {
            return;
        }
        String issuerId = request.issuerId();
        String voucherId = request.voucherId();
        Long faceValue = request.faceValue();
        // Issuer id, voucher id, recipient and a positive face value are all required. For
        // example, faceValue 0 or a blank voucher id skips publishing silently.
        if (issuerId == null || issuerId.isBlank() || voucherId == null || voucherId.isBlank()
                || recipientHex == null || faceValue == null || faceValue <= 0) {
            return;
        }
        // The comparison ignores case, so an uppercase hex issuer id still matches the lowercased
        // recipient hex. An issuer id given in another encoding does not match.
        if (!issuerId.equalsIgnoreCase(recipientHex)) {
            return;
        }
        try {
            // The raw issuer id is passed, not the normalized recipient. A failure here is logged
            // and does not affect the completed send.
            publisher.publishRedeemed(voucherId, issuerId, faceValue,
                    request.faceUnit(), request.faceDecimals());
            LOGGER.info("token_dm_transfer redemption_published voucher_id={} issuer_id={}... face_value={} unit={}",
                    voucherId, truncatePubkey(issuerId), faceValue, request.faceUnit());
        } catch (Exception e) {
            LOGGER.warn("token_dm_transfer redemption_publish_failed voucher_id={} error={}",
                    voucherId, e.getMessage());
        }
    }

    /**
     * Checks if transaction tracking is enabled.
     *
     * @return True if enabled
     */
    public boolean isTransactionTrackingEnabled() {
        return transactionTrackingEnabled;
    }

    /**
     * The authenticated identity wins over the request. A sender field in the request is used only
     * when no Nostr pubkey is authenticated.
     */
    private String resolveAuthenticatedSenderPubkey(SendTokenDmRequest request) {
        Optional<String> authenticatedPubkey = SecurityContext.getCurrentNostrPubkey();
        if (authenticatedPubkey.isPresent()) {
            return authenticatedPubkey.get();
        }

        if (request.senderPubkey() != null && !request.senderPubkey().isBlank()) {
            return request.senderPubkey();
        }

        return selfPubkeyHex;
    }

    /**
     * Copies request metadata into the wire message. amountHint and unit come from the decoded
     * token rather than the request, and createdAt is chosen by the caller: epoch seconds on the
     * direct path, null on the chunked path.
     */
    private TokenTransferMessage buildTokenTransferMessage(
            SendTokenDmRequest request,
            long amount,
            String unit,
            String senderPubkey,
            Long createdAt
    ) {
        return TokenTransferMessage.builder(request.token())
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
                .requestId(request.paymentRequestId())
                .senderPubkey(senderPubkey)
                .expiresAt(request.expiresAt())
                .createdAt(createdAt)
                .bundleId(request.bundleId())
                .bundleTotal(request.bundleTotal())
                .bundlePartIndex(request.bundlePartIndex())
                .bundlePartCount(request.bundlePartCount())
                .bundlePartId(request.bundlePartId())
                .bundleAttempt(request.bundleAttempt())
                .build();
    }

    /**
     * Mirrors the published event of a direct send into the cache-gateway
     * (via {@link CachingNostrGatewayDecorator}) and the SSE layer.
     */
    private void mirrorPublishedEvent(DmSendResult result) {
        // A null result skips mirroring, and null ack lists are treated as empty.
        if (result == null) {
            return;
        }
        // Mirror only when at least one relay acked.
        mirrorEventIfAcked(result.publishedEvent(),
                result.relaysAcked() != null ? result.relaysAcked() : List.<String>of());
    }

    /**
     * Mirror the given event into the cache-gateway and SSE layers,
     * but ONLY when at least one relay acked the publish. If no relay
     * acked, the event was never observable.
     */
    private void mirrorEventIfAcked(NostrEvent event, List<String> resolvedAcks) {
        if (event == null) {
            return;
        }
        // An event with no acking relay is neither cached nor dispatched to SSE.
        if (resolvedAcks == null || resolvedAcks.isEmpty()) {
            LOGGER.debug("relay_ingest_publish_mirror_skipped event_id={} reason=zero_relay_acks",
                    truncate(event.id()));
            return;
        }
        // The cache and SSE steps are independent: a cache store failure is logged and SSE
        // dispatch is still attempted.
        if (cachingGateway != null) {
            try {
                cachingGateway.storeEvent(event);
                LOGGER.info("relay_ingest_publish_mirrored event_id={} kind={}",
                        truncate(event.id()), event.kind());
            } catch (Exception e) {
                LOGGER.warn("relay_ingest_publish_mirror_failed event_id={} kind={}",
                        truncate(event.id()), event.kind(), e);
            }
        }
        if (sseEmitterManager != null) {
            try {
                // The event is converted to the API DTO before dispatch, and any conversion or
                // dispatch error is logged with its stack trace.
                NostrEventDto dto = NostrEventDtoMapper.toDto(event);
                sseEmitterManager.dispatchInboundEvent(dto);
                LOGGER.info("relay_ingest_publish_mirror_sse_dispatched event_id={} recipient={}",
                        truncate(event.id()), truncate(firstPTagRecipient(event)));
            } catch (Exception e) {
                LOGGER.warn("relay_ingest_publish_mirror_sse_dispatch_failed event_id={}",
                        truncate(event.id()), e);
            }
        }
    }

    /**
     * Find the first {@code ["p", "<hex>"]} tag and return its hex
     * pubkey. Used by the publish-mirror logger; returns null when no
     * such tag exists or the event has no tag list.
     */
    private static String firstPTagRecipient(NostrEvent event) {
        // Used only for log output, so missing tags yield null rather than an error.
        if (event == null || event.tags() == null) {
            return null;
        }
        for (java.util.List<String> tag : event.tags()) {
            if (tag == null || tag.size() < 2) {
                continue;
            }
            // Matches "p" in either case, unlike resolveRecipientPubkey, which requires a
            // lowercase "p".
            if ("p".equalsIgnoreCase(tag.get(0))) {
                return tag.get(1);
            }
        }
        return null;
    }

    /**
     * Trim a hex id to an 8-char prefix + ellipsis for compact log output.
     */
    private static String truncate(String hex) {
        // Strings shorter than 8 characters are returned unchanged. For example, "abcdef0123"
        // becomes "abcdef01...".
        if (hex == null || hex.length() < 8) {
            return hex;
        }
        return hex.substring(0, 8) + "...";
    }

    private SendExecution sendDirectMessage(String recipientHex, String payloadJson, List<String> relayUrls) {
        // sentAt is captured before publishing and is used both as the DM timestamp and as the
        // reported send time.
        Instant sentAt = Instant.now();
        DmSendRequest dmRequest = new DmSendRequest(
                recipientHex,
                payloadJson,
                sentAt,
                List.of(),
                relayUrls != null ? relayUrls : List.of());
        // No tags are added, and a null relay list becomes empty, leaving relay choice to the DM
        // service.
        DmSendResult result = dmService.send(dmRequest);
        mirrorPublishedEvent(result);
        // Copies the acks so the returned list is immutable.
        List<String> acked = result.relaysAcked() != null
                ? List.copyOf(result.relaysAcked())
                : List.<String>of();
        return new SendExecution(result.eventId(), sentAt, acked);
    }

    private SendExecution sendChunkedMessage(SendTokenDmRequest request,
                                             String recipientHex,
                                             long amount,
                                             String unit,
                                             String senderPubkey,
                                             int directPayloadBytes) {
        // Rejects the transfer before any chunk is published, reporting the direct payload size.
        if (!chunkingConfig.isChunkingAllowedFor(recipientHex)) {
            throw new OversizeDirectMessageException(
                    recipientHex,
                    directPayloadBytes,
                    "chunking_unavailable",
                    "Token transfer exceeds direct DM size limit and chunking is disabled or recipient is incompatible");
        }

        // Rebuilt with a null created-at. The transfer id is derived from the payment request id,
        // voucher id, recipient and this payload's SHA-256 hex.
        TokenTransferMessage chunkedMessage = buildTokenTransferMessage(request, amount, unit, senderPubkey, null);
        byte[] payloadBytes = chunkedMessage.toJson().getBytes(StandardCharsets.UTF_8);
        String contentSha256 = chunkedDmCompressor.sha256Hex(payloadBytes);
        String transferId = transferIdGenerator.generate(
                request.paymentRequestId(),
                request.voucherId(),
                recipientHex,
                contentSha256);

        ChunkedDmCodec.EncodedChunks encodedChunks;
        try {
            // The codec can itself reject the payload as oversize. Its reason is counted in the
            // metrics and rethrown with the recipient and this payload's byte length.
            encodedChunks = chunkedDmCodec.encodeTokenTransfer(transferId, payloadBytes);
        } catch (OversizeDirectMessageException e) {
            chunkingMetrics.recordSendFailure(e.getReason());
            throw new OversizeDirectMessageException(recipientHex, payloadBytes.length, e.getReason(), e.getMessage());
        }

        LOGGER.info("token_dm_chunk_send_started transfer_id={} recipient={} chunk_count={} content_encoding={} content_length={}",
                transferId,
                truncatePubkey(recipientHex),
                encodedChunks.chunks().size(),
                encodedChunks.contentEncoding(),
                encodedChunks.contentLength());
        // Counts the start of the send with its chunk total before any chunk is published.
        chunkingMetrics.recordSendStarted(encodedChunks.chunks().size());

        String firstChunkEventId = null;
        int publishedChunks = 0;
        Instant sentAt = Instant.now();
        // A chunked transfer is only as durable as its weakest link, so
        // only relays that returned OK for EVERY chunk in the batch are
        // reported as acked.
        Set<String> intersectionAcked = null;
        // Collect all chunk events for a single mirror flush at the end
        // (each chunk has its own event id).
        List<NostrEvent> chunkPublishedEvents = new ArrayList<>();
        try {
            // Chunks are published one after another, each as a separate DM with its own timestamp
            // and event id.
            for (int index = 0; index < encodedChunks.chunks().size(); index++) {
                ChunkedDmMessage chunk = encodedChunks.chunks().get(index);
                DmSendResult result = dmService.send(new DmSendRequest(
                        recipientHex,
                        chunk.toJson(),
                        Instant.now(),
                        List.of(),
                        request.relayUrls() != null ? request.relayUrls() : List.of()));
                if (result.publishedEvent() != null) {
                    chunkPublishedEvents.add(result.publishedEvent());
                }
                publishedChunks++;
                // The reported event id and sentAt come from the first chunk, and sentAt is taken
                // after that first publish returns.
                if (index == 0) {
                    firstChunkEventId = result.eventId();
                    sentAt = Instant.now();
                }
                List<String> chunkAcked = result.relaysAcked() != null
                        ? result.relaysAcked()
                        : List.<String>of();
                // The first chunk seeds the set and each later chunk keeps only relays also in its
                // own ack list. For example, acks [A,B,C], [A,C] and [C,D] leave [C], in the first
                // chunk's order.
                if (intersectionAcked == null) {
                    intersectionAcked = new LinkedHashSet<>(chunkAcked);
                } else {
                    intersectionAcked.retainAll(chunkAcked);
                }
                LOGGER.info("token_dm_chunk_published transfer_id={} chunk_index={} chunk_total={} event_id={} chunk_acked={}",
                        transferId,
                        chunk.chunkIndex(),
                        chunk.chunkTotal(),
                        result.eventId(),
                        chunkAcked.size());
            }
        } catch (Exception e) {
            // A failure on any chunk stops the loop. Chunks already sent stay on the relays, the
            // exception reports how many were published, and no chunk event is mirrored.
            chunkingMetrics.recordSendFailure("publish_failed");
            LOGGER.warn("token_dm_chunk_send_failed transfer_id={} recipient={} published_chunks={} error={}",
                    transferId,
                    truncatePubkey(recipientHex),
                    publishedChunks,
                    e.getMessage());
            throw new ChunkedDmSendException(transferId, publishedChunks, "Failed to publish chunked token DM transfer", e);
        }
        // With no chunks the set stays null and the result is empty, which sendToken then treats
        // as a failed send.
        List<String> aggregateAcked = intersectionAcked != null
                ? List.copyOf(intersectionAcked)
                : List.<String>of();
        // Flush each chunk's mirror with the aggregate intersection ack
        // list. The cache-gateway sees one row per chunk, each carrying
        // its own event id.
        if (!aggregateAcked.isEmpty()) {
            // Every chunk event is mirrored with the shared intersection, each under its own event
            // id.
            for (NostrEvent chunkEvent : chunkPublishedEvents) {
                mirrorEventIfAcked(chunkEvent, aggregateAcked);
            }
        } else if (!chunkPublishedEvents.isEmpty()) {
            LOGGER.debug("relay_ingest_publish_mirror_skipped_chunked transfer_id={} chunk_count={} reason=empty_intersection",
                    transferId, chunkPublishedEvents.size());
        }
        // For a chunked send, the event id reported to the caller belongs to the first chunk.
        return new SendExecution(firstChunkEventId, sentAt, aggregateAcked);
    }

    private void processChunkedDm(DmMessage dm) {
        // With chunking disabled, content that failed the plain parse is treated as a non-token
        // message.
        if (!chunkingConfig.enabled()) {
            LOGGER.trace("token_dm_transfer not_token_message event_id={}", dm.eventId());
            return;
        }

        ChunkedDmMessage chunkMessage;
        try {
            // IllegalArgumentException from the chunk parser means the DM is neither kind of token
            // payload, so it is skipped at trace level.
            chunkMessage = ChunkedDmMessage.fromJson(dm.content());
        } catch (IllegalArgumentException e) {
            LOGGER.trace("token_dm_transfer not_token_message event_id={}", dm.eventId());
            return;
        }

        // Counted as a chunk receipt only after it parses as a chunk message.
        chunkingMetrics.recordReceive();
        LOGGER.info("token_dm_chunk_received transfer_id={} sender={} recipient={} chunk_index={} chunk_total={} event_id={}",
                chunkMessage.transferId(),
                truncatePubkey(dm.senderPubkeyHex()),
                truncatePubkey(resolveRecipientPubkey(dm)),
                chunkMessage.chunkIndex(),
                chunkMessage.chunkTotal(),
                dm.eventId());

        try {
            // process returns empty until the final missing chunk arrives. Then it yields the
            // assembled transfer message, an event id for the record, the chunk count, the
            // received time and the first-seen time.
            Optional<ChunkAssembler.CompletedChunkedDm> completed = chunkAssembler.process(dm, chunkMessage);
            chunkingMetrics.updateInflight(chunkAssembler.pendingAssemblyCount());
            if (completed.isEmpty()) {
                return;
            }

            ChunkAssembler.CompletedChunkedDm completedChunkedDm = completed.get();
            chunkingMetrics.recordReassemblyDuration(completedChunkedDm.firstSeenAt());
            chunkingMetrics.recordAssemblyCompleted(completedChunkedDm.chunkCount());
            // The DM passed here is the chunk that completed the assembly, so the sender fallback
            // and the recipient come from that last chunk.
            ReceivedTokenDm receivedToken = toReceivedToken(
                    completedChunkedDm.eventId(),
                    dm,
                    completedChunkedDm.message(),
                    completedChunkedDm.receivedAt());
            // storeReceivedToken deduplicates by event id, so re-completing the same transfer does
            // not create a second record.
            storeReceivedToken(receivedToken);

            LOGGER.info("token_dm_chunk_assembly_completed transfer_id={} event_id={} chunk_count={} recipient={}",
                    completedChunkedDm.key().transferId(),
                    completedChunkedDm.eventId(),
                    completedChunkedDm.chunkCount(),
                    truncatePubkey(receivedToken.recipientPubkey()));
        } catch (ChunkedDmProcessingException e) {
            // A typed assembly failure is counted under its own reason, and the gauge is refreshed
            // because the assembler may have dropped the entry.
            chunkingMetrics.recordAssemblyFailure(e.getReason());
            chunkingMetrics.updateInflight(chunkAssembler.pendingAssemblyCount());
            LOGGER.warn("token_dm_chunk_assembly_failed sender={} recipient={} transfer_id={} reason={}",
                    truncatePubkey(dm.senderPubkeyHex()),
                    truncatePubkey(resolveRecipientPubkey(dm)),
                    chunkMessage.transferId(),
                    e.getReason());
        } catch (Exception e) {
            // Any other failure is counted as unexpected_error and logged; it is not rethrown, so
            // processing of other DMs continues.
            chunkingMetrics.recordAssemblyFailure("unexpected_error");
            chunkingMetrics.updateInflight(chunkAssembler.pendingAssemblyCount());
            LOGGER.warn("token_dm_chunk_assembly_failed sender={} recipient={} transfer_id={} reason=unexpected_error error={}",
                    truncatePubkey(dm.senderPubkeyHex()),
                    truncatePubkey(resolveRecipientPubkey(dm)),
                    chunkMessage.transferId(),
                    e.getMessage());
        }
    }

    private ReceivedTokenDm toReceivedToken(String eventId, DmMessage dm, TokenTransferMessage message, Instant receivedAt) {
        // The amount is resolved before the unit because the unit lookup decodes the token only
        // when the amount is nonzero.
        long amount = resolveReceivedAmount(message);
        String unit = resolveReceivedUnit(message, amount);

        // The expiry is read as epoch seconds; without one, the record has no expiry.
        Instant expiresAt = message.expiresAt() != null
                ? Instant.ofEpochSecond(message.expiresAt())
                : null;

        // Inbound records start as pending with an empty relay list, so acknowledgments for them
        // are sent without explicit relays.
        return ReceivedTokenDm.builder()
                .eventId(eventId)
                .senderPubkey(resolveSenderPubkey(dm, message))
                .amount(amount)
                .unit(unit)
                .voucherId(message.voucherId())
                .faceValue(message.faceValue())
                .faceUnit(message.faceUnit())
                .faceDecimals(message.faceDecimals())
                .tokenAmount(message.tokenAmount())
                .backingStrategy(message.backingStrategy())
                .issuerId(message.issuerId())
                .recipientPubkey(resolveRecipientPubkey(dm))
                .token(message.token())
                .memo(message.memo())
                .receivedAt(receivedAt)
                .status("pending")
                .claimedAt(null)
                .expiresAt(expiresAt)
                .relays(List.of())
                .requestId(message.requestId())
                .bundleId(message.bundleId())
                .bundleTotal(message.bundleTotal())
                .bundlePartIndex(message.bundlePartIndex())
                .bundlePartCount(message.bundlePartCount())
                .bundlePartId(message.bundlePartId())
                .bundleAttempt(message.bundleAttempt())
                .build();
    }

    private long resolveReceivedAmount(TokenTransferMessage message) {
        // amountHint wins unless it is absent or zero; otherwise the token is decoded and its
        // proofs summed. For example, a null hint and proofs of 2 and 2 give 4. A missing token or
        // a decode failure gives 0.
        long amount = message.amountHint() != null ? message.amountHint() : 0;
        if (amount != 0 || message.token() == null) {
            return amount;
        }
        try {
            TokenEnvelope envelope = tokenCodec.decode(message.token());
            return envelope.proofs().stream().mapToLong(p -> p.amount()).sum();
        } catch (Exception e) {
            LOGGER.debug("token_dm_transfer token_parse_failed");
            return 0;
        }
    }

    private String resolveReceivedUnit(TokenTransferMessage message, long amount) {
        // The message's unit wins. The token is decoded only when the unit is missing, the amount
        // is nonzero and a token exists, and a decode failure falls back to the message unit,
        // which may be null.
        if (message.unit() != null || amount == 0 || message.token() == null) {
            return message.unit();
        }
        try {
            return tokenCodec.decode(message.token()).unit();
        } catch (Exception e) {
            LOGGER.debug("token_dm_transfer token_unit_parse_failed");
            return message.unit();
        }
    }

    private String resolveSenderPubkey(DmMessage dm, TokenTransferMessage message) {
        // The sender named in the payload wins over the DM's own sender key whenever it is
        // non-blank.
        if (message.senderPubkey() != null && !message.senderPubkey().isBlank()) {
            return message.senderPubkey();
        }
        return dm.senderPubkeyHex();
    }

    /**
     * The recipient is the first tag whose name is exactly "p" with a value; otherwise the DM's
     * recipient field, and finally this adapter's own pubkey.
     */
    private String resolveRecipientPubkey(DmMessage dm) {
        if (dm.tags() != null) {
            for (List<String> tag : dm.tags()) {
                if (tag != null && tag.size() >= 2 && "p".equals(tag.get(0))) {
                    return tag.get(1);
                }
            }
        }
        return dm.recipientPubkeyHex() != null ? dm.recipientPubkeyHex() : selfPubkeyHex;
    }

    /**
     * Unlike storeReceivedToken, this overwrites any existing record and never triggers
     * auto-claim; it does notify subscribers.
     */
    private void storeLoopback(ReceivedTokenDm loopback) {
        if (loopback.token() != null) {
            // The cache is filled first so that subscribers reading the cache see the token
            // string.
            tokenCache.put(loopback.eventId(), loopback.token());
        }
        receivedTokensStore.put(loopback);
        LOGGER.info("token_dm_transfer loopback_stored event_id={} recipient={}",
                loopback.eventId(),
                truncatePubkey(loopback.recipientPubkey()));
        notifySubscribers(loopback);
    }

    private void storeReceivedToken(ReceivedTokenDm received) {
        // putIfAbsent makes the duplicate check and the insert one store call, so a record that is
        // already present, even one already claimed, is left unchanged.
        Optional<ReceivedTokenDm> existing = receivedTokensStore.putIfAbsent(received);
        if (existing.isPresent()) {
            LOGGER.debug("token_dm_transfer duplicate_skipped voucher_id={} event_id={}",
                    received.voucherId(), received.eventId());
            return;
        }

        // Only a new record's token is cached, keyed by its event id.
        if (received.token() != null) {
            tokenCache.put(received.eventId(), received.token());
        }

        LOGGER.info("token_dm_transfer received_token event_id={} sender={} amount={}",
                received.eventId(),
                truncatePubkey(received.senderPubkey()),
                received.amount());

        // Notify subscribers
        notifySubscribers(received);

        // Auto-claim if enabled
        if (autoClaimEnabled) {
            // Auto-claim runs on the thread that stored the record, using the record's own
            // recipient as the caller. Failures are logged and the record stays pending.
            try {
                claimToken(received.recipientPubkey(), received.eventId());
            } catch (Exception e) {
                LOGGER.warn("token_dm_transfer auto_claim_failed event_id={} error={}",
                        received.eventId(), e.getMessage());
            }
        }
    }

    /**
     * Returns null for a missing, expired or evicted entry.
     */
    private String lookupCachedToken(String eventId) {
        return tokenCache.get(eventId);
    }

    /**
     * Rebuilds the record with the cached token string and copies every other field unchanged;
     * without a cache entry it returns the input as-is.
     */
    private ReceivedTokenDm withCachedToken(ReceivedTokenDm metadataOnly) {
        String cached = tokenCache.get(metadataOnly.eventId());
        if (cached == null) {
            return metadataOnly;
        }
        return ReceivedTokenDm.builder()
                .eventId(metadataOnly.eventId())
                .senderPubkey(metadataOnly.senderPubkey())
                .amount(metadataOnly.amount())
                .unit(metadataOnly.unit())
                .voucherId(metadataOnly.voucherId())
                .faceValue(metadataOnly.faceValue())
                .faceUnit(metadataOnly.faceUnit())
                .faceDecimals(metadataOnly.faceDecimals())
                .tokenAmount(metadataOnly.tokenAmount())
                .backingStrategy(metadataOnly.backingStrategy())
                .issuerId(metadataOnly.issuerId())
                .recipientPubkey(metadataOnly.recipientPubkey())
                .token(cached)
                .memo(metadataOnly.memo())
                .receivedAt(metadataOnly.receivedAt())
                .status(metadataOnly.status())
                .claimedAt(metadataOnly.claimedAt())
                .expiresAt(metadataOnly.expiresAt())
                .relays(metadataOnly.relays())
                .requestId(metadataOnly.requestId())
                .bundleId(metadataOnly.bundleId())
                .bundleTotal(metadataOnly.bundleTotal())
                .bundlePartIndex(metadataOnly.bundlePartIndex())
                .bundlePartCount(metadataOnly.bundlePartCount())
                .bundlePartId(metadataOnly.bundlePartId())
                .bundleAttempt(metadataOnly.bundleAttempt())
                .build();
    }

    private void notifySubscribers(ReceivedTokenDm tokenDm) {
        // Iterates a snapshot of the list, so handlers added or removed during delivery do not
        // disturb it. A handler that throws is logged and the rest still run.
        for (Consumer<ReceivedTokenDm> handler : subscriptionHandlers) {
            try {
                handler.accept(tokenDm);
            } catch (Exception e) {
                LOGGER.warn("token_dm_transfer handler_error error={}", e.getMessage());
            }
        }
    }

    /**
     * Called by the assembler for each assembly it drops as stale; it counts the drop as an
     * expired failure and refreshes the gauge.
     */
    private void onExpiredAssembly(ChunkAssembler.ExpiredAssembly expiredAssembly) {
        chunkingMetrics.recordAssemblyFailure("expired");
        chunkingMetrics.updateInflight(chunkAssembler.pendingAssemblyCount());
        LOGGER.info("token_dm_chunk_assembly_expired sender={} recipient={} transfer_id={}",
                truncatePubkey(expiredAssembly.key().senderPubkey()),
                truncatePubkey(expiredAssembly.key().recipientPubkey()),
                expiredAssembly.key().transferId());
    }

    private void sendAcknowledgment(String recipientPubkey, long amount, String unit, List<String> relayUrls) {
        // Plain text, not a transfer payload, so the receiving side's plain parse rejects it. A
        // null unit becomes "sats"; for example, amount 21 with a null unit gives "Received 21
        // sats. Thank you!".
        String content = String.format("Received %d %s. Thank you!", amount, unit != null ? unit : "sats");
        DmSendRequest ackRequest = new DmSendRequest(
                recipientPubkey,
                content,
                Instant.now(),
                List.of(),
                relayUrls != null ? relayUrls : List.of());
        // The send result is ignored. An exception propagates to claimToken, which logs it and
        // reports acknowledgmentSent false.
        dmService.send(ackRequest);
    }

    /**
     * Returns null rather than throwing when the token does not decode.
     */
    private String extractMintUrl(String token) {
        try {
            return tokenCodec.decode(token).mintUrl();
        } catch (Exception e) {
            LOGGER.debug("token_dm_transfer mint_url_parse_failed");
            return null;
        }
    }

    /**
     * Publishes a token to the recipient's NIP-60 wallet.
     *
     * <p>Converts the decoded token to proof data and delegates to the
     * configured NIP-60 publisher.</p>
     *
     * @param recipientPubkey The recipient's Nostr pubkey
     * @param envelope The decoded token envelope
     * @return The NIP-60 event ID
     */
    private String publishToNip60(String recipientPubkey, TokenEnvelope envelope) {
        // Extract mint URL
        String mintUrl = envelope.mintUrl();
        // With no mint URL but at least one proof, "unknown" is passed to the publisher; with no
        // proofs the URL stays null.
        if (mintUrl == null && !envelope.proofs().isEmpty()) {
            mintUrl = "unknown";
        }

        // Convert wallet-core Proofs to ProofData
        List<ProofData> proofData = envelope.proofs().stream()
                .map(p -> new ProofData(
                        p.amount(),
                        bytesToHex(p.secret()),
                        p.cHex(),
                        p.keysetId()
                ))
                .collect(Collectors.toList());

        // Publish to NIP-60
        return nip60Publisher.publishProofsForRecipient(
                recipientPubkey,
                nip60DefaultWalletDTag,
                mintUrl,
                proofData
        );
    }

    /**
     * Converts bytes to lowercase hex string.
     */
    private static String bytesToHex(byte[] bytes) {
        // Null or empty input gives an empty string.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and each byte
            // always gives two characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Trims whitespace first. Input starting with "npub1" is bech32-decoded, and a decode failure
     * returns null. Anything else is lowercased and returned without any length or character
     * check.
     */
    private String normalizePubkey(String pubkey) {
        if (pubkey == null) {
            return null;
        }
        pubkey = pubkey.trim();

        // Handle npub bech32 format
        if (pubkey.startsWith("npub1")) {
            try {
                return bech32ToHex(pubkey);
            } catch (Exception e) {
                LOGGER.debug("token_dm_transfer bech32_decode_failed pubkey={}", pubkey);
                return null;
            }
        }

        // Assume hex format (lowercase for consistency)
        return pubkey.toLowerCase();
    }

    /**
     * Reached from normalizePubkey only for npub1 input. Decode errors propagate to that caller,
     * which turns them into null.
     */
    private String bech32ToHex(String npub) throws Exception {
        if (!npub.startsWith("npub1")) {
            return npub; // Already hex
        }
        return Bech32.fromBech32(npub);
    }

    /**
     * Keeps the first 8 and last 4 characters, so 64-char hex becomes 8 characters, "...", then 4
     * characters. Strings shorter than 12 characters are returned whole.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() < 12) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 4);
    }

    /**
     * Result of a direct or chunked send. For a chunked send, eventId is the first chunk's and
     * relaysAcked is the intersection across chunks; both paths supply an immutable ack list.
     */
    private record SendExecution(
            String eventId,
            Instant sentAt,
            List<String> relaysAcked
    ) {
    }
}
