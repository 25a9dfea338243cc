// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import nostr.crypto.bech32.Bech32;

/**
 * A client's NIP-46 connection token for one bunker key. The withers return copies; only
 * {@link #revoke()} changes a token in place.
 */
public final class AccessToken {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private final String token;
    private final String keyName;
    private final String clientName;
    private final String keyNpub;
    private final String bunkerNpub;
    private final String policyId;
    private final String policyName;
    private final String relay;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final Instant lastUsedAt;
    private final long usageCount;
    private final Long maxUsage;
    private volatile boolean revoked;

    /** A new token with a fresh id and a random 32-byte secret. */
    public AccessToken(String keyName, String clientName) {
        this(UUID.randomUUID().toString(), newSecret(), keyName, clientName, null, null, null, null, null,
                Instant.now(), null, null, 0L, null, false);
    }

    private AccessToken(String id, String token, String keyName, String clientName, String keyNpub,
                        String bunkerNpub, String policyId, String policyName, String relay, Instant createdAt,
                        Instant expiresAt, Instant lastUsedAt, long usageCount, Long maxUsage, boolean revoked) {
        this.id = id;
        this.token = token;
        this.keyName = keyName;
        this.clientName = clientName;
        this.keyNpub = keyNpub;
        this.bunkerNpub = bunkerNpub;
        this.policyId = policyId;
        this.policyName = policyName;
        this.relay = relay;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lastUsedAt = lastUsedAt;
        this.usageCount = usageCount;
        this.maxUsage = maxUsage;
        this.revoked = revoked;
    }

    private static String newSecret() {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return HexFormat.of().formatHex(secret);
    }

    public AccessToken withPolicy(String policyId, String policyName) {
        return new AccessToken(id, token, keyName, clientName, keyNpub, bunkerNpub, policyId, policyName, relay,
                createdAt, expiresAt, lastUsedAt, usageCount, maxUsage, revoked);
    }

    /** Expires the lifetime after its creation. */
    public AccessToken withExpiration(Duration lifetime) {
        return new AccessToken(id, token, keyName, clientName, keyNpub, bunkerNpub, policyId, policyName, relay,
                createdAt, createdAt.plus(lifetime), lastUsedAt, usageCount, maxUsage, revoked);
    }

    public AccessToken withRelay(String relay) {
        return new AccessToken(id, token, keyName, clientName, keyNpub, bunkerNpub, policyId, policyName, relay,
                createdAt, expiresAt, lastUsedAt, usageCount, maxUsage, revoked);
    }

    public AccessToken withKeyNpub(String keyNpub) {
        return new AccessToken(id, token, keyName, clientName, keyNpub, bunkerNpub, policyId, policyName, relay,
                createdAt, expiresAt, lastUsedAt, usageCount, maxUsage, revoked);
    }

    public AccessToken withBunkerNpub(String bunkerNpub) {
        return new AccessToken(id, token, keyName, clientName, keyNpub, bunkerNpub, policyId, policyName, relay,
                createdAt, expiresAt, lastUsedAt, usageCount, maxUsage, revoked);
    }

    public void revoke() {
        this.revoked = true;
    }

    /** Not revoked, not expired, and under its usage limit. */
    public boolean isValid() {
        return !revoked
                && (expiresAt == null || Instant.now().isBefore(expiresAt))
                && (maxUsage == null || usageCount < maxUsage);
    }

    /** NIP-46 bunker URI (with the signer's hex pubkey), when that pubkey is known. */
    public Optional<String> getConnectionString() {
        String pubkey = bunkerNpub != null ? bunkerNpub : keyNpub;
        if (pubkey == null) {
            return Optional.empty();
        }
        if (pubkey.startsWith("npub1")) {
            pubkey = Bech32.fromBech32(pubkey);
        }
        StringBuilder uri = new StringBuilder("bunker://").append(pubkey).append('?');
        if (relay != null) {
            uri.append("relay=").append(URLEncoder.encode(relay, StandardCharsets.UTF_8)).append('&');
        }
        return Optional.of(uri.append("secret=").append(token).toString());
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getClientName() {
        return clientName;
    }

    public Optional<String> getKeyNpub() {
        return Optional.ofNullable(keyNpub);
    }

    public Optional<String> getBunkerNpub() {
        return Optional.ofNullable(bunkerNpub);
    }

    public Optional<String> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public Optional<String> getPolicyName() {
        return Optional.ofNullable(policyName);
    }

    public Optional<String> getRelay() {
        return Optional.ofNullable(relay);
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Optional<Instant> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    public Optional<Instant> getLastUsedAt() {
        return Optional.ofNullable(lastUsedAt);
    }

    public long getUsageCount() {
        return usageCount;
    }

    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    public boolean isRevoked() {
        return revoked;
    }
}
