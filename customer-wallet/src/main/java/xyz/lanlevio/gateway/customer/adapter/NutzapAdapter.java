/*
 * Keeps a wallet's Nutzap profile and its Nutzap records in process memory and serves them through
 * the NutzapPort operations. publishNutzapInfo fills the local profile, and the info lookups
 * return it only when asked for the wallet's own key. sendNutzap checks the balance through the
 * injected WalletBalanceProvider, gets a token from the injected P2pkSender and stores a "sent"
 * record. The list, lookup and redeem methods all read a shared concurrent map of immutable
 * records, and redemption swaps in a new record with compare-and-set. The profile and the
 * auto-redeem flag are volatile fields, so a write from one thread is visible to readers on other
 * threads.
 */
package xyz.lanlevio.gateway.customer.adapter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoRequest;
import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapListResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapResponse;
import xyz.lanlevio.gateway.api.dto.sync.SendNutzapRequest;
import xyz.lanlevio.gateway.api.port.NutzapPort;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.token.TokenCodec;

/**
 * Adapter implementing the NutzapPort interface for REST API support.
 *
 * <p>Keeps the wallet's Nutzap info and sent/received Nutzaps in memory and returns
 * the DTOs defined in the port interface.</p>
 *
 * @see NutzapPort
 */
public class NutzapAdapter implements NutzapPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(NutzapAdapter.class);

    private final NostrGatewayService nostrGateway;
    private final TokenCodec tokenCodec;
    private final String walletPubkeyHex;
    private final String p2pkPubkeyHex;
    private final List<String> configuredMints;
    private final List<String> configuredRelays;

    // Settings
    private volatile boolean autoRedeemEnabled = false;
    /**
     * Stays null until publishNutzapInfo first runs, so both getNutzapInfo overloads return empty
     * before that; each publish replaces the whole object rather than changing it.
     */
    private volatile NutzapInfoResponse localNutzapInfo;

    // In-memory storage for Nutzaps, keyed by Nutzap id
    private final Map<String, StoredNutzap> nutzapStore = new ConcurrentHashMap<>();

    // Balance and P2PK callbacks
    private final WalletBalanceProvider balanceProvider;
    private final P2pkSender p2pkSender;

    /**
     * Functional interface for getting wallet balance.
     */
    @FunctionalInterface
    public interface WalletBalanceProvider {
        /**
         * Get the available balance for a given unit.
         *
         * @param unit Currency unit (e.g., "sat")
         * @return Available balance in the given unit
         */
        long getAvailableBalance(String unit);
    }

    /**
     * Functional interface for sending P2PK tokens.
     */
    @FunctionalInterface
    public interface P2pkSender {
        /**
         * Send a P2PK-locked token.
         *
         * @param amount Amount to send
         * @param unit Currency unit
         * @param recipientP2pkPubkey Recipient's P2PK pubkey
         * @param mintUrl Mint URL to use
         * @return Serialized token string
         */
        String sendP2pk(long amount, String unit, String recipientP2pkPubkey, String mintUrl);
    }

    /**
     * Create a new Nutzap adapter.
     *
     * @param nostrGateway  Nostr gateway service for relay operations
     * @param tokenCodec    Token codec for Cashu token handling
     * @param walletPubkeyHex Wallet's Nostr public key (hex)
     * @param p2pkPubkeyHex   Wallet's P2PK public key for receiving Nutzaps (hex)
     * @param configuredMints Configured mint URLs
     * @param configuredRelays Configured relay URLs
     * @param balanceProvider Provider for wallet balance queries
     * @param p2pkSender Provider for P2PK token creation
     */
    public NutzapAdapter(
            NostrGatewayService nostrGateway,
            TokenCodec tokenCodec,
            String walletPubkeyHex,
            String p2pkPubkeyHex,
            List<String> configuredMints,
            List<String> configuredRelays,
            WalletBalanceProvider balanceProvider,
            P2pkSender p2pkSender) {

        // The required collaborators fail fast here with the parameter name as the message, so a
        // missing dependency shows up at construction rather than on first use.
        this.nostrGateway = Objects.requireNonNull(nostrGateway, "nostrGateway");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
        this.walletPubkeyHex = Objects.requireNonNull(walletPubkeyHex, "walletPubkeyHex");
        // With no separate P2PK key given, the wallet's Nostr key also serves as the receiving
        // P2PK key; publishNutzapInfo uses it as its default.
        this.p2pkPubkeyHex = p2pkPubkeyHex != null ? p2pkPubkeyHex : walletPubkeyHex;
        // Null lists become empty immutable lists, so later code can call isEmpty and get(0)
        // without null checks, and changes to the caller's list afterwards have no effect here.
        this.configuredMints = configuredMints != null ? List.copyOf(configuredMints) : List.of();
        this.configuredRelays = configuredRelays != null ? List.copyOf(configuredRelays) : List.of();
        this.balanceProvider = Objects.requireNonNull(balanceProvider, "balanceProvider");
        this.p2pkSender = Objects.requireNonNull(p2pkSender, "p2pkSender");
    }

    @Override
    public Optional<NutzapInfoResponse> getNutzapInfo() {
        return Optional.ofNullable(localNutzapInfo);
    }

    @Override
    public Optional<NutzapInfoResponse> getNutzapInfo(String pubkey, List<String> relayUrls) {
        LOGGER.debug("nutzap_adapter get_nutzap_info pubkey={}", pubkey);

        // If it's our own info, return local
        if (walletPubkeyHex.equalsIgnoreCase(pubkey)) {
            return getNutzapInfo();
        }

        return Optional.empty();
    }

    @Override
    public NutzapInfoResponse publishNutzapInfo(NutzapInfoRequest request) {
        LOGGER.info("nutzap_adapter publish_nutzap_info mints={} relays={}",
                request.mints() != null ? request.mints().size() : 0,
                request.relays() != null ? request.relays().size() : 0);

        try {
            // A null or empty list in the request falls back to the configured list, so a request
            // with no mints or relays still publishes the constructor defaults.
            List<String> mints = request.mints() != null && !request.mints().isEmpty()
                    ? request.mints() : configuredMints;
            List<String> relays = request.relays() != null && !request.relays().isEmpty()
                    ? request.relays() : configuredRelays;
            String p2pk = request.p2pkPubkey() != null ? request.p2pkPubkey() : p2pkPubkeyHex;

            // Takes the first 8 characters of a random UUID, which are the hex digits before its
            // first hyphen, giving ids such as "evt-" plus eight hex digits.
            String eventId = "evt-" + UUID.randomUUID().toString().substring(0, 8);

            localNutzapInfo = NutzapInfoResponse.builder()
                    .pubkey(walletPubkeyHex)
                    .mints(mints)
                    .relays(relays)
                    .p2pkPubkey(p2pk)
                    .eventId(eventId)
                    .createdAt(Instant.now())
                    .build();

            LOGGER.info("nutzap_adapter nutzap_info_published event_id={}", eventId);
            return localNutzapInfo;

        } catch (Exception e) {
            LOGGER.error("nutzap_adapter publish_info_failed error={}", e.getMessage(), e);
            // Any failure while building the profile reaches the caller as a SigningException that
            // carries the original cause; the previous profile stays in place.
            throw new NutzapPort.SigningException("Failed to publish Nutzap info: " + e.getMessage(), e);
        }
    }

    @Override
    public NutzapResponse sendNutzap(SendNutzapRequest request) {
        LOGGER.info("nutzap_adapter send_nutzap recipient={} amount={} unit={}",
                truncatePubkey(request.recipientPubkey()), request.amount(), request.unit());

        // A missing unit defaults to "sat", and the balance query and the stored record both use
        // this defaulted value.
        String unit = request.unit() != null ? request.unit() : "sat";
        long available = balanceProvider.getAvailableBalance(unit);

        // Check balance
        if (available < request.amount()) {
            throw new NutzapPort.InsufficientBalanceException(request.amount(), available);
        }

        // Get recipient's info (P2PK pubkey and mints)
        Optional<NutzapInfoResponse> recipientInfo = getNutzapInfo(request.recipientPubkey(), request.relayUrls());
        // For any recipient but this wallet the lookup above is empty, so the recipient's Nostr
        // key is used as the lock key and the first configured mint is chosen.
        String recipientP2pk = recipientInfo.map(NutzapInfoResponse::p2pkPubkey)
                .orElse(request.recipientPubkey()); // Fall back to pubkey as P2PK if not found

        // Recipient info with a non-empty mint list wins with its first mint; otherwise the first
        // configured mint is used, and with no configured mints the result is null.
        String mintUrl = recipientInfo
                .flatMap(info -> info.mints() != null && !info.mints().isEmpty()
                        ? Optional.of(info.mints().get(0)) : Optional.empty())
                .orElse(configuredMints.isEmpty() ? null : configuredMints.get(0));

        if (mintUrl == null) {
            // Thrown before the token is created, so no funds are spent when no mint can be
            // chosen.
            throw new NutzapPort.RecipientInfoNotFoundException(request.recipientPubkey());
        }

        try {
            // Create P2PK-locked token
            String token = p2pkSender.sendP2pk(request.amount(), unit, recipientP2pk, mintUrl);

            // Generate IDs for tracking
            String nutzapId = "nz-" + UUID.randomUUID().toString().substring(0, 8);
            String eventId = "evt-" + UUID.randomUUID().toString().substring(0, 8);

            // Store the sent Nutzap
            Instant now = Instant.now();
            StoredNutzap stored = new StoredNutzap(
                    nutzapId,
                    eventId,
                    walletPubkeyHex, // sender
                    request.recipientPubkey(), // recipient
                    request.amount(),
                    unit,
                    request.comment(),
                    request.targetEventId(),
                    "sent",
                    now,
                    null, // not redeemed
                    token,
                    configuredRelays
            );
            // The record is stored with status "sent" and this wallet as sender, so it never
            // appears in listReceivedNutzaps, which keeps only records addressed to this wallet.
            nutzapStore.put(nutzapId, stored);

            LOGGER.info("nutzap_adapter nutzap_sent nutzap_id={} event_id={} amount={}",
                    nutzapId, eventId, request.amount());

            return toResponse(stored);

        } catch (NutzapPort.InsufficientBalanceException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("nutzap_adapter send_failed error={}", e.getMessage(), e);
            throw new NutzapPort.RelayConnectionException("Failed to send Nutzap: " + e.getMessage(),
                    configuredRelays, e);
        }
    }

    @Override
    public NutzapListResponse listReceivedNutzaps(String status, Long minAmount, Long maxAmount, int limit, int offset) {
        LOGGER.debug("nutzap_adapter list_received status={} limit={} offset={}", status, limit, offset);

        // Records the wallet received, newest first, with optional case-insensitive status and
        // inclusive amount bounds, then the offset and limit applied. A negative offset or limit
        // makes skip or limit throw IllegalArgumentException.
        List<NutzapResponse> filtered = nutzapStore.values().stream()
                .filter(n -> walletPubkeyHex.equalsIgnoreCase(n.recipientPubkey))
                .filter(n -> status == null || status.equalsIgnoreCase(n.status))
                .filter(n -> minAmount == null || n.amount >= minAmount)
                .filter(n -> maxAmount == null || n.amount <= maxAmount)
                .sorted((a, b) -> b.createdAt.compareTo(a.createdAt)) // newest first
                .skip(offset)
                .limit(limit)
                .map(this::toResponse)
                .toList();

        // Counts with the same filters but no paging, so total is the number of matches across all
        // pages.
        int total = (int) nutzapStore.values().stream()
                .filter(n -> walletPubkeyHex.equalsIgnoreCase(n.recipientPubkey))
                .filter(n -> status == null || status.equalsIgnoreCase(n.status))
                .filter(n -> minAmount == null || n.amount >= minAmount)
                .filter(n -> maxAmount == null || n.amount <= maxAmount)
                .count();

        return NutzapListResponse.builder()
                .nutzaps(filtered)
                .total(total)
                .limit(limit)
                .offset(offset)
                .hasMore(offset + filtered.size() < total)
                .build();
    }

    @Override
    public Optional<NutzapResponse> getNutzap(String nutzapId) {
        LOGGER.debug("nutzap_adapter get_nutzap nutzap_id={}", nutzapId);

        StoredNutzap stored = nutzapStore.get(nutzapId);
        return Optional.ofNullable(stored).map(this::toResponse);
    }

    @Override
    public Optional<NutzapResponse> getNutzapByEventId(String eventId) {
        LOGGER.debug("nutzap_adapter get_nutzap_by_event event_id={}", eventId);

        // Scans every record in turn, as the map is keyed by nutzap id; the comparison is
        // case-sensitive, and a null eventId throws NullPointerException.
        return nutzapStore.values().stream()
                .filter(n -> eventId.equals(n.eventId))
                .findFirst()
                .map(this::toResponse);
    }

    @Override
    public NutzapResponse redeemNutzap(String nutzapId) {
        LOGGER.info("nutzap_adapter redeem_nutzap nutzap_id={}", nutzapId);

        StoredNutzap stored = nutzapStore.get(nutzapId);

        if (stored == null) {
            throw new NutzapPort.NutzapNotFoundException(nutzapId);
        }

        // Status checks are case-insensitive and are made before any change; a record in any other
        // state continues to redemption.
        if ("redeemed".equalsIgnoreCase(stored.status)) {
            throw new NutzapPort.NutzapAlreadyRedeemedException(nutzapId);
        }

        if ("expired".equalsIgnoreCase(stored.status)) {
            throw new NutzapPort.NutzapExpiredException(nutzapId);
        }

        try {
            // Mark as redeemed
            StoredNutzap redeemed = new StoredNutzap(
                    stored.nutzapId,
                    stored.eventId,
                    stored.senderPubkey,
                    stored.recipientPubkey,
                    stored.amount,
                    stored.unit,
                    stored.comment,
                    stored.targetEventId,
                    "redeemed",
                    stored.createdAt,
                    Instant.now(),
                    stored.token,
                    stored.relays
            );
            // The swap succeeds only if the map still holds an equal record to the one read above;
            // if another caller changed the entry in between, this call reports it as already
            // redeemed and that caller's update stands.
            if (!nutzapStore.replace(nutzapId, stored, redeemed)) {
                throw new NutzapPort.NutzapAlreadyRedeemedException(nutzapId);
            }

            LOGGER.info("nutzap_adapter nutzap_redeemed nutzap_id={} amount={}", nutzapId, stored.amount);
            return toResponse(redeemed);

        } catch (NutzapPort.NutzapAlreadyRedeemedException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("nutzap_adapter redeem_failed nutzap_id={} error={}", nutzapId, e.getMessage(), e);
            throw new NutzapPort.RedemptionFailedException("Failed to redeem Nutzap: " + e.getMessage(), e);
        }
    }

    @Override
    public List<NutzapResponse> redeemAllPending() {
        LOGGER.info("nutzap_adapter redeem_all_pending");

        List<NutzapResponse> redeemed = new ArrayList<>();

        // Each matching record goes through redeemNutzap, so the same status checks and
        // compare-and-set apply one at a time. A failure is logged and skipped, so one bad record
        // does not stop the rest, and the returned list holds only the successes.
        nutzapStore.values().stream()
                .filter(n -> walletPubkeyHex.equalsIgnoreCase(n.recipientPubkey))
                .filter(n -> "pending".equalsIgnoreCase(n.status))
                .forEach(n -> {
                    try {
                        redeemed.add(redeemNutzap(n.nutzapId));
                    } catch (Exception e) {
                        LOGGER.warn("nutzap_adapter redeem_failed nutzap_id={} error={}", n.nutzapId, e.getMessage());
                    }
                });

        LOGGER.info("nutzap_adapter redeemed_count={}", redeemed.size());
        return redeemed;
    }

    @Override
    public void setAutoRedeem(boolean enabled) {
        LOGGER.info("nutzap_adapter set_auto_redeem enabled={}", enabled);
        // Only stores the flag; isAutoRedeemEnabled returns it.
        this.autoRedeemEnabled = enabled;
    }

    @Override
    public boolean isAutoRedeemEnabled() {
        return autoRedeemEnabled;
    }

    /**
     * Copies every stored field one to one into the API response; the relays list is passed as it
     * is, without a copy.
     */
    private NutzapResponse toResponse(StoredNutzap stored) {
        return NutzapResponse.builder()
                .id(stored.nutzapId)
                .eventId(stored.eventId)
                .senderPubkey(stored.senderPubkey)
                .recipientPubkey(stored.recipientPubkey)
                .amount(stored.amount)
                .unit(stored.unit)
                .comment(stored.comment)
                .targetEventId(stored.targetEventId)
                .status(stored.status)
                .createdAt(stored.createdAt)
                .redeemedAt(stored.redeemedAt)
                .token(stored.token)
                .relays(stored.relays)
                .build();
    }

    private String truncatePubkey(String pubkey) {
        // Null or keys of 16 characters or fewer are logged whole; a 64-character hex key becomes
        // its first 8 and last 8 characters joined by "...", 19 characters in all.
        if (pubkey == null || pubkey.length() <= 16) return pubkey;
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }

    // Internal storage record
    private record StoredNutzap(
            String nutzapId,
            String eventId,
            String senderPubkey,
            String recipientPubkey,
            long amount,
            String unit,
            String comment,
            String targetEventId,
            String status,
            Instant createdAt,
            Instant redeemedAt,
            String token,
            List<String> relays
    ) {}
}
