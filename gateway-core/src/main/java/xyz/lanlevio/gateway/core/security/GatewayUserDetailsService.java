/*
 * Loads a user by email for Spring Security through UserService, rejecting both unknown and
 * disabled accounts with UsernameNotFoundException and wrapping an enabled User in
 * GatewayUserDetails. The email passed in as the username is written to debug logs at each
 * outcome.
 */
package xyz.lanlevio.gateway.core.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import xyz.lanlevio.gateway.core.persistence.User;
import xyz.lanlevio.gateway.core.service.UserService;

/**
 * Spring Security UserDetailsService implementation that loads users through the UserService.
 */
public class GatewayUserDetailsService implements UserDetailsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayUserDetailsService.class);

    private final UserService userService;

    public GatewayUserDetailsService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
        LOGGER.debug("user_details_service load_user email={}", email);
        User user = userService.findByEmail(email)
                .orElseThrow(() -> {
                    LOGGER.debug("user_details_service user_not_found email={}", email);
                    return new UsernameNotFoundException("User not found: " + email);
                });

        // A disabled account throws the same exception type as a missing one, so callers cannot
        // tell the two apart by type; only the message text differs.
        if (!user.isEnabled()) {
            LOGGER.debug("user_details_service user_disabled email={}", email);
            throw new UsernameNotFoundException("User account is disabled: " + email);
        }

        // The client id is logged with the email so that a successful load can be tied to its
        // client.
        LOGGER.debug("user_details_service load_user_success email={} client_id={}",
                email, user.getClientId());
        return new GatewayUserDetails(user);
    }
}
