package xyz.lanlevio.gateway.api.dto.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Gateway configuration response DTO.
 *
 * <p>Returns the gateway's configuration for client consumption.
 *
 * @param defaultDomain              Gateway domain / Nostr
 *                                   ContactCards domain (NIP-05).
 * @param nip05Domain                NIP-05 hosting domain (usually
 *                                   same as defaultDomain).
 * @param relayUrl                   Default Nostr relay WebSocket URL.
 * @param lightningDomain            Lightning address domain.
 * @param cashbackOrigins            Allow-listed transaction origins
 *                                   for note-cashback payouts.
 *                                   Non-null, possibly empty.
 * @param blueCheckLiveTransportEnabled
 *                                   Whether this gateway advertises the
 *                                   live ContactCard/NostrProvider transport
 *                                   for BlueCheck jobs. Defaults to true.
 * @param blossomServerUrl           Optional Blossom media/blob server URL.
 * @param mintUrl                    Optional Cashu mint URL the gateway
 *                                   considers primary. Must use https.
 * @param clientSideMintEnabled      Whether this gateway advertises the
 *                                   client-side mint delegation flow.
 * @param clientMintTtlSeconds       Maximum TTL (in seconds) the gateway will
 *                                   accept for self-minted tokens.
 * @param relayUrlSecondary          Optional secondary Nostr relay WebSocket
 *                                   URL. Must use wss.
 * @param cashbackExpiryDays         Issuer-default cashback-token
 *                                   expiry in days. {@code null} when
 *                                   the gateway has no expiry policy.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GatewayConfigResponse(
        @JsonProperty("default_domain") String defaultDomain,
        @JsonProperty("nip05_domain") String nip05Domain,
        @JsonProperty("relay_url") String relayUrl,
        @JsonProperty("lightning_domain") String lightningDomain,
        @JsonProperty("cashback_origins") List<String> cashbackOrigins,
        @JsonProperty("blue_check_live_transport_enabled") Boolean blueCheckLiveTransportEnabled,
        @JsonProperty("blossom_server_url") String blossomServerUrl,
        @JsonProperty("mint_url") String mintUrl,
        @JsonProperty("client_side_mint_enabled") Boolean clientSideMintEnabled,
        @JsonProperty("client_mint_ttl_seconds") Integer clientMintTtlSeconds,
        @JsonProperty("relay_url_secondary") String relayUrlSecondary,
        @JsonProperty("cashback_expiry_days") Integer cashbackExpiryDays
) {

    /** {@code client_mint_ttl_seconds} hard ceiling — 24 hours. */
    public static final int MAX_CLIENT_MINT_TTL_SECONDS = 86_400;

    /**
     * {@code cashback_expiry_days} hard ceiling — 365 days. Values above
     * this are coerced to {@code null} (treated as unset).
     */
    public static final int MAX_CASHBACK_EXPIRY_DAYS = 365;

    /**
     * Compact constructor with defensive adaptations:
     *
     * <ul>
     *   <li>{@code cashbackOrigins == null} → {@code List.of()}.</li>
     *   <li>{@code blueCheckLiveTransportEnabled == null} → {@code true}.</li>
     *   <li>{@code blossomServerUrl} is stripped; blank → {@code null}.</li>
     *   <li>{@code mintUrl} is stripped; blank or non-https → {@code null}.</li>
     *   <li>{@code clientSideMintEnabled == null} → {@code false}.</li>
     *   <li>{@code clientMintTtlSeconds} out-of-range
     *       ({@code <= 0} or {@code > MAX_CLIENT_MINT_TTL_SECONDS}) →
     *       {@code null}.</li>
     *   <li>{@code relayUrlSecondary} is stripped; blank or non-wss →
     *       {@code null}.</li>
     *   <li>{@code cashbackExpiryDays} out-of-range
     *       ({@code <= 0} or {@code > MAX_CASHBACK_EXPIRY_DAYS}) →
     *       {@code null} (treated as "no policy").</li>
     * </ul>
     */
    public GatewayConfigResponse {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list never show
        // up in this record. It also throws NullPointerException if any element is null, so a null
        // origin fails construction instead of being dropped.
        cashbackOrigins = cashbackOrigins == null ? List.of() : List.copyOf(cashbackOrigins);
        if (blueCheckLiveTransportEnabled == null) {
            // An absent blue_check_live_transport_enabled field arrives here as null, so omitting
            // it means the transport is advertised. This is the opposite default to
            // clientSideMintEnabled.
            blueCheckLiveTransportEnabled = Boolean.TRUE;
        }
        if (blossomServerUrl != null) {
            // Stripping comes before the blank test, so a value of only spaces becomes null rather
            // than staying as an empty string. strip() removes Unicode whitespace, not just ASCII
            // spaces.
            blossomServerUrl = blossomServerUrl.strip();
            if (blossomServerUrl.isBlank()) {
                blossomServerUrl = null;
            }
        }
        if (mintUrl != null) {
            mintUrl = mintUrl.strip();
            if (mintUrl.isBlank() || !mintUrl.startsWith("https://")) {
                mintUrl = null;
            }
        }
        if (clientSideMintEnabled == null) {
            // An absent flag means the client-side mint flow is not advertised.
            clientSideMintEnabled = Boolean.FALSE;
        }
        // The null check must come first, because unboxing a null Integer for the comparison would
        // throw NullPointerException. The accepted range is 1 to 86400 inclusive. 86400 is kept,
        // while 0, -5 and 86401 become null. Out-of-range values are dropped, not clamped, so
        // 90000 ends up null rather than 86400.
        if (clientMintTtlSeconds != null
                && (clientMintTtlSeconds <= 0
                || clientMintTtlSeconds > MAX_CLIENT_MINT_TTL_SECONDS)) {
            clientMintTtlSeconds = null;
        }
        if (relayUrlSecondary != null) {
            relayUrlSecondary = relayUrlSecondary.strip();
            if (relayUrlSecondary.isBlank() || !relayUrlSecondary.startsWith("wss://")) {
                relayUrlSecondary = null;
            }
        }
        // The null check guards the unboxing, as with the TTL. The accepted range is 1 to 365
        // inclusive. A value of 366 becomes null, meaning no expiry policy, not 365.
        if (cashbackExpiryDays != null
                && (cashbackExpiryDays <= 0
                || cashbackExpiryDays > MAX_CASHBACK_EXPIRY_DAYS)) {
            cashbackExpiryDays = null;
        }
    }

    /**
     * Backwards-compatible constructor for callers that pre-date the
     * Blossom discovery field, the client-side mint fields, the secondary
     * relay field, or the cashback expiry field.
     */
    public GatewayConfigResponse(String defaultDomain, String nip05Domain,
                                 String relayUrl, String lightningDomain,
                                 List<String> cashbackOrigins,
                                 Boolean blueCheckLiveTransportEnabled) {
        // Nulls for the newer fields still pass through the compact constructor. So
        // clientSideMintEnabled ends up false and the URL, TTL and expiry fields stay null.
        this(defaultDomain, nip05Domain, relayUrl, lightningDomain, cashbackOrigins,
                blueCheckLiveTransportEnabled, null, null, null, null, null, null);
    }

    /**
     * Backwards-compatible constructor for callers that pre-date the
     * client-side mint, secondary relay, or cashback expiry fields.
     */
    public GatewayConfigResponse(String defaultDomain, String nip05Domain,
                                 String relayUrl, String lightningDomain,
                                 List<String> cashbackOrigins,
                                 Boolean blueCheckLiveTransportEnabled,
                                 String blossomServerUrl) {
        // blossomServerUrl is still stripped and blanked to null by the compact constructor.
        this(defaultDomain, nip05Domain, relayUrl, lightningDomain, cashbackOrigins,
                blueCheckLiveTransportEnabled, blossomServerUrl, null, null, null, null, null);
    }

    /**
     * Backwards-compatible constructor for callers that pre-date the
     * secondary relay or cashback expiry fields.
     */
    public GatewayConfigResponse(String defaultDomain, String nip05Domain,
                                 String relayUrl, String lightningDomain,
                                 List<String> cashbackOrigins,
                                 Boolean blueCheckLiveTransportEnabled,
                                 String blossomServerUrl,
                                 String mintUrl,
                                 Boolean clientSideMintEnabled,
                                 Integer clientMintTtlSeconds) {
        this(defaultDomain, nip05Domain, relayUrl, lightningDomain, cashbackOrigins,
                blueCheckLiveTransportEnabled, blossomServerUrl, mintUrl,
                clientSideMintEnabled, clientMintTtlSeconds, null, null);
    }

    /**
     * Backwards-compatible constructor for callers that pre-date the
     * cashback expiry field.
     */
    public GatewayConfigResponse(String defaultDomain, String nip05Domain,
                                 String relayUrl, String lightningDomain,
                                 List<String> cashbackOrigins,
                                 Boolean blueCheckLiveTransportEnabled,
                                 String blossomServerUrl,
                                 String mintUrl,
                                 Boolean clientSideMintEnabled,
                                 Integer clientMintTtlSeconds,
                                 String relayUrlSecondary) {
        // relayUrlSecondary is still filtered by the compact constructor, and cashbackExpiryDays
        // is always null here.
        this(defaultDomain, nip05Domain, relayUrl, lightningDomain, cashbackOrigins,
                blueCheckLiveTransportEnabled, blossomServerUrl, mintUrl,
                clientSideMintEnabled, clientMintTtlSeconds, relayUrlSecondary, null);
    }

    /** Backwards-compatible 4-arg constructor (no cashback origins, BlueCheck transport flag defaults to true, no Blossom). */
    public GatewayConfigResponse(String defaultDomain, String nip05Domain,
                                 String relayUrl, String lightningDomain) {
        // List.of() and TRUE are passed explicitly, but they match what the compact constructor
        // would give for null.
        this(defaultDomain, nip05Domain, relayUrl, lightningDomain, List.of(),
                Boolean.TRUE, null, null, null, null, null, null);
    }

    /** Backwards-compatible 5-arg constructor (BlueCheck transport flag defaults to true, no Blossom). */
    public GatewayConfigResponse(String defaultDomain, String nip05Domain,
                                 String relayUrl, String lightningDomain,
                                 List<String> cashbackOrigins) {
        // A null cashbackOrigins still becomes an empty list. The BlueCheck flag is always true
        // here.
        this(defaultDomain, nip05Domain, relayUrl, lightningDomain, cashbackOrigins,
                Boolean.TRUE, null, null, null, null, null, null);
    }

    /**
     * Creates a config response using the default domain for all values.
     *
     * @param defaultDomain the gateway default domain
     * @return a new GatewayConfigResponse
     */
    public static GatewayConfigResponse of(String defaultDomain) {
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                "wss://relay." + defaultDomain,
                "lnbits." + defaultDomain,
                List.of(),
                Boolean.TRUE,
                null, null, null, null, null, null);
    }

    /**
     * Creates a config response with explicit values.
     *
     * @param defaultDomain the gateway default domain
     * @param relayUrl the relay URL
     * @param lightningDomain the lightning domain
     * @return a new GatewayConfigResponse
     */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain) {
        // nip05Domain always copies defaultDomain in every of() factory. Use a constructor to give
        // it a different value.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                List.of(),
                Boolean.TRUE,
                null, null, null, null, null, null);
    }

    /**
     * Creates a config response with explicit values and cashback origins.
     *
     * @param defaultDomain the gateway default domain
     * @param relayUrl the relay URL
     * @param lightningDomain the lightning domain
     * @param cashbackOrigins allow-listed transaction origins for cashback; may be {@code null}
     * @return a new GatewayConfigResponse
     */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain, List<String> cashbackOrigins) {
        // A null cashbackOrigins is allowed and becomes an empty list in the compact constructor.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                cashbackOrigins,
                Boolean.TRUE,
                null, null, null, null, null, null);
    }

    /** Factory with explicit BlueCheck live-transport discovery flag. */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain, List<String> cashbackOrigins,
                                           Boolean blueCheckLiveTransportEnabled) {
        // A null blueCheckLiveTransportEnabled still becomes true in the compact constructor, so
        // passing null is not the same as passing false.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                cashbackOrigins,
                blueCheckLiveTransportEnabled,
                null, null, null, null, null, null);
    }

    /** Factory with live-transport discovery flag and optional Blossom URL. */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain, List<String> cashbackOrigins,
                                           Boolean blueCheckLiveTransportEnabled,
                                           String blossomServerUrl) {
        // Passing a blank blossomServerUrl has the same effect as passing null.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                cashbackOrigins,
                blueCheckLiveTransportEnabled,
                blossomServerUrl,
                null, null, null, null, null);
    }

    /** Factory with full client-side mint discovery. */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain, List<String> cashbackOrigins,
                                           Boolean blueCheckLiveTransportEnabled,
                                           String blossomServerUrl,
                                           String mintUrl,
                                           Boolean clientSideMintEnabled,
                                           Integer clientMintTtlSeconds) {
        // A clientSideMintEnabled of true is kept even when mintUrl is filtered to null. The two
        // fields are normalized independently.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                cashbackOrigins,
                blueCheckLiveTransportEnabled,
                blossomServerUrl,
                mintUrl,
                clientSideMintEnabled,
                clientMintTtlSeconds,
                null, null);
    }

    /** Factory with full client-side mint discovery and secondary relay URL. */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain, List<String> cashbackOrigins,
                                           Boolean blueCheckLiveTransportEnabled,
                                           String blossomServerUrl,
                                           String mintUrl,
                                           Boolean clientSideMintEnabled,
                                           Integer clientMintTtlSeconds,
                                           String relayUrlSecondary) {
        // The secondary relay is filtered, but relayUrl is not, so the two URLs follow different
        // rules.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                cashbackOrigins,
                blueCheckLiveTransportEnabled,
                blossomServerUrl,
                mintUrl,
                clientSideMintEnabled,
                clientMintTtlSeconds,
                relayUrlSecondary,
                null);
    }

    /** Factory with full client-side mint discovery, secondary relay URL, and cashback expiry. */
    public static GatewayConfigResponse of(String defaultDomain, String relayUrl,
                                           String lightningDomain, List<String> cashbackOrigins,
                                           Boolean blueCheckLiveTransportEnabled,
                                           String blossomServerUrl,
                                           String mintUrl,
                                           Boolean clientSideMintEnabled,
                                           Integer clientMintTtlSeconds,
                                           String relayUrlSecondary,
                                           Integer cashbackExpiryDays) {
        // This is the only factory that sets cashbackExpiryDays. Values of 0 or less, or above
        // 365, are stored as null.
        return new GatewayConfigResponse(
                defaultDomain,
                defaultDomain,
                relayUrl,
                lightningDomain,
                cashbackOrigins,
                blueCheckLiveTransportEnabled,
                blossomServerUrl,
                mintUrl,
                clientSideMintEnabled,
                clientMintTtlSeconds,
                relayUrlSecondary,
                cashbackExpiryDays);
    }
}
