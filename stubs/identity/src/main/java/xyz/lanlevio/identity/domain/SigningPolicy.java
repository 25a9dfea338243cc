// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** A named set of signing rules the bunker applies to a key or token. */
public final class SigningPolicy {

    private final String id;
    private final String name;
    private final String description;
    private final List<PolicyRule> rules;
    private final boolean active;
    private final Instant createdAt;
    private final Instant expiresAt;

    /** A new active policy with a fresh id and no rules. */
    public SigningPolicy(String name, String description) {
        this(UUID.randomUUID().toString(), name, description, List.of(), true, Instant.now(), null);
    }

    public SigningPolicy(String id, String name, String description, List<PolicyRule> rules, boolean active,
                         Instant createdAt, Instant expiresAt) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.rules = rules == null ? List.of() : List.copyOf(rules);
        this.active = active;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public List<PolicyRule> getRules() {
        return rules;
    }

    public boolean isActive() {
        return active;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Optional<Instant> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }
}
