// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.List;

/** A key held by the bunker, under its key name. Immutable; the withers return copies. */
public final class BunkerIdentity {

    private final String id;
    private final String keyName;
    private final PublicKey publicKey;
    private final List<String> relays;
    private final boolean locked;
    private final String description;
    private final String lightningAddress;
    private final Instant createdAt;
    private final Instant lastUsedAt;

    public BunkerIdentity(String id, String keyName, PublicKey publicKey, List<String> relays, boolean locked,
                          String description, String lightningAddress, Instant createdAt, Instant lastUsedAt) {
        this.id = id;
        this.keyName = keyName;
        this.publicKey = publicKey;
        this.relays = relays == null ? List.of() : List.copyOf(relays);
        this.locked = locked;
        this.description = description;
        this.lightningAddress = lightningAddress;
        this.createdAt = createdAt;
        this.lastUsedAt = lastUsedAt;
    }

    public BunkerIdentity withLocked(boolean locked) {
        return new BunkerIdentity(id, keyName, publicKey, relays, locked, description, lightningAddress,
                createdAt, lastUsedAt);
    }

    public BunkerIdentity withDescription(String description) {
        return new BunkerIdentity(id, keyName, publicKey, relays, locked, description, lightningAddress,
                createdAt, lastUsedAt);
    }

    public BunkerIdentity withLightningAddress(String lightningAddress) {
        return new BunkerIdentity(id, keyName, publicKey, relays, locked, description, lightningAddress,
                createdAt, lastUsedAt);
    }

    public String getId() {
        return id;
    }

    public String getKeyName() {
        return keyName;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public List<String> getRelays() {
        return relays;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getDescription() {
        return description;
    }

    public String getLightningAddress() {
        return lightningAddress;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getLastUsedAt() {
        return lastUsedAt;
    }
}
