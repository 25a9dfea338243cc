package xyz.lanlevio.gateway.api.port;

import java.util.List;

/**
 * Provides gateway configuration needed by the portal API.
 *
 * <p>Implemented by the server module so hexagonal boundaries are respected —
 * the API module defines the port, the server module provides the adapter.
 */
public interface GatewayConfigProvider {

    /**
     * Returns the default domain for all gateway subdomains.
     *
     * @return the default domain
     */
    String getDefaultDomain();

    /**
     * Returns the Nostr relay URL for SDK portal operations.
     *
     * @return the relay WebSocket URL, derived from the default domain
     */
    default String getRelayUrl() {
        return "wss://relay." + getDefaultDomain();
    }

    /**
     * Returns the secondary Nostr relay URL.
     *
     * @return the secondary relay URL, or null if not configured
     */
    default String getRelayUrlSecondary() {
        // A null result means unset, so callers must check before connecting.
        return null;
    }

    /**
     * Returns the Lightning (LNbits) domain.
     *
     * @return the Lightning domain, derived from the default domain
     */
    default String getLightningDomain() {
        // No scheme is added, unlike the relay URL; default domain D gives the bare host lnbits.D.
        return "lnbits." + getDefaultDomain();
    }

    /**
     * Returns the list of allowed CORS origins for the cashback redemption portal.
     * Defaults to an empty list.
     */
    default java.util.List<String> getCashbackOrigins() {
        // List.of() is immutable, so callers cannot add origins to this default.
        return java.util.List.of();
    }

    /**
     * Returns the Blossom blob storage server URL.
     *
     * @return the Blossom server URL, or null if not configured
     */
    default String getBlossomServerUrl() {
        // Null means no Blossom server is configured.
        return null;
    }

    /**
     * Returns the Cashu mint URL for client-side minting, or null if not configured.
     */
    default String getMintUrl() {
        return null;
    }

    /**
     * Returns whether client-side minting is enabled.
     */
    default boolean isClientSideMintEnabled() {
        // Off unless a provider overrides it, even when a mint URL is set.
        return false;
    }

    /**
     * Returns the Lightning invoice TTL in seconds for client-side minting, or null if not configured.
     */
    default Integer getClientMintTtlSeconds() {
        // A null result means unset, not zero seconds.
        return null;
    }

    /**
     * Returns the number of days after which a cashback voucher expires.
     * Returns {@code null} when the provider does not expose this configuration.
     */
    default Integer getCashbackExpiryDays() {
        // A null result means the provider does not expose expiry, not that vouchers never expire.
        return null;
    }
}
