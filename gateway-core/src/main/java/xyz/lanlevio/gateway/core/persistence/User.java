/*
 * Holds one web UI account as a plain mutable object with no persistence annotations of its own: a
 * login email, a password hash, the owning client id, an optional display name, an enabled flag
 * and two timestamps. Values go in through the constructors and setters and come out through
 * getters, and none of them are checked.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;

/**
 * A web UI user account, one row of the {@code users} table. The email is the login name;
 * the client id owns the user's API keys.
 */
public class User {

    /**
     * Stays null until setId is called.
     */
    private Long id;
    private String email;
    private String passwordHash;
    private String clientId;
    private String displayName;
    /**
     * Accounts start enabled under either constructor until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private Instant createdAt;
    private Instant lastLoginAt;

    public User() {
    }

    /**
     * Fills only the three required values: id, displayName and both timestamps stay null, and
     * enabled stays true, until they are set.
     */
    public User(String email, String passwordHash, String clientId) {
        this.email = email;
        this.passwordHash = passwordHash;
        this.clientId = clientId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastLoginAt(Instant lastLoginAt) {
        this.lastLoginAt = lastLoginAt;
    }
}
