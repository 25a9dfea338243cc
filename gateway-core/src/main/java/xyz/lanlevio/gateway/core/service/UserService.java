package xyz.lanlevio.gateway.core.service;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.core.persistence.User;
import xyz.lanlevio.gateway.core.persistence.UserRepository;

/**
 * Service for user accounts.
 * Handles user registration, lookup, password validation and account disabling.
 */
public class UserService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);

    private static final String CLIENT_ID_PREFIX = "usr_";

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;

    public UserService(UserRepository userRepository, PasswordEncoder passwordEncoder) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;
        LOGGER.info("user_service initialized");
    }

    /**
     * Register a new user account.
     *
     * @param email       Email address (used as username)
     * @param password    Plain text password
     * @param displayName Display name
     * @return The registration result
     * @throws UserRegistrationException if registration fails
     */
    public RegistrationResult register(String email, String password, String displayName) {
        LOGGER.debug("user_service register_attempt email={}", email);

        // Validate email
        if (email == null || !email.contains("@") || email.length() > 255) {
            LOGGER.warn("user_service register_invalid_email email={}", email);
            throw new UserRegistrationException("Invalid email address");
        }

        // Check if email already exists
        if (userRepository.existsByEmail(email)) {
            LOGGER.warn("user_service register_email_exists email={}", email);
            throw new UserRegistrationException("Email already registered");
        }

        // Validate password strength (basic)
        if (password == null || password.length() < 8) {
            LOGGER.warn("user_service register_weak_password email={}", email);
            throw new UserRegistrationException("Password must be at least 8 characters");
        }

        // Generate client ID
        String clientId = generateClientId();

        // Hash password
        String passwordHash = passwordEncoder.encode(password);

        // Create user
        User user = new User(email, passwordHash, clientId);
        user.setDisplayName(displayName);

        User saved = userRepository.save(user);
        LOGGER.info("user_service register_success email={} client_id={}", email, clientId);

        return new RegistrationResult(saved.getId(), saved.getEmail(), saved.getClientId());
    }

    /**
     * Find a user by email.
     *
     * @param email Email address
     * @return Optional containing the user if found
     */
    public Optional<User> findByEmail(String email) {
        return userRepository.findByEmail(email);
    }

    /**
     * Find a user by client ID.
     *
     * @param clientId Client identifier
     * @return Optional containing the user if found
     */
    public Optional<User> findByClientId(String clientId) {
        return userRepository.findByClientId(clientId);
    }

    /**
     * Record a successful login.
     *
     * @param email User email
     */
    public void recordLogin(String email) {
        userRepository.updateLastLogin(email);
        LOGGER.debug("user_service login_recorded email={}", email);
    }

    /**
     * Validate password against stored hash.
     *
     * @param rawPassword  Plain text password
     * @param passwordHash Stored password hash
     * @return true if password matches
     */
    public boolean validatePassword(String rawPassword, String passwordHash) {
        return passwordEncoder.matches(rawPassword, passwordHash);
    }

    /**
     * Disable a user account.
     *
     * @param email User email
     * @return true if disabled
     */
    public boolean disableUser(String email) {
        boolean disabled = userRepository.disable(email);
        if (disabled) {
            LOGGER.info("user_service user_disabled email={}", email);
        }
        return disabled;
    }

    private String generateClientId() {
        return CLIENT_ID_PREFIX + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // ========================================================================
    // Inner Classes
    // ========================================================================

    /**
     * Result of user registration.
     */
    public record RegistrationResult(
        Long userId,
        String email,
        String clientId
    ) {}

    /**
     * Exception thrown when user registration fails.
     */
    public static class UserRegistrationException extends RuntimeException {
        public UserRegistrationException(String message) {
            super(message);
        }
    }
}
