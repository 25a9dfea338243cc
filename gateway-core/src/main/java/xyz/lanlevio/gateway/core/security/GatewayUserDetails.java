/*
 * Adapts a persisted User to Spring Security's UserDetails, so authentication reads credentials,
 * enabled state and authorities from it, and callers can also read the client id and display name.
 * Each getter reads the wrapped user on every call, so later changes to that object show through.
 */
package xyz.lanlevio.gateway.core.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import xyz.lanlevio.gateway.core.persistence.User;

/**
 * Spring Security view of a web UI {@link User}: the email is the username, the stored BCrypt
 * hash the password.
 */
public class GatewayUserDetails implements UserDetails {

    /**
     * Not null-checked; a null user fails only when a getter is first called.
     */
    private final User user;

    public GatewayUserDetails(User user) {
        this.user = user;
    }

    public String getClientId() {
        return user.getClientId();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Every user gets the single ROLE_USER authority; no field of User affects roles.
        return List.of(new SimpleGrantedAuthority("ROLE_USER"));
    }

    @Override
    public String getPassword() {
        return user.getPasswordHash();
    }

    @Override
    public String getUsername() {
        return user.getEmail();
    }

    @Override
    public boolean isEnabled() {
        return user.isEnabled();
    }
}
