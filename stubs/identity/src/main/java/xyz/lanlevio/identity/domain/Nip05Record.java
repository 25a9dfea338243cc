// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.List;

/** A NIP-05 name (username@domain) bound to a public key and its relays. */
public final class Nip05Record {

    private final String username;
    private final String domain;
    private final PublicKey publicKey;
    private final List<String> relays;
    private final Instant createdAt;

    public Nip05Record(String username, String domain, PublicKey publicKey, List<String> relays, Instant createdAt) {
        this.username = username;
        this.domain = domain;
        this.publicKey = publicKey;
        this.relays = relays == null ? List.of() : List.copyOf(relays);
        this.createdAt = createdAt;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public List<String> getRelays() {
        return relays;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public String toIdentifier() {
        return username + "@" + domain;
    }
}
