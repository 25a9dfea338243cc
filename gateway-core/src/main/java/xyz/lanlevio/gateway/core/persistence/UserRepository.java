package xyz.lanlevio.gateway.core.persistence;

import java.util.Optional;

/**
 * Repository interface for user accounts.
 */
public interface UserRepository {

    /**
     * Save a new user to the repository.
     *
     * @param user The user to save (ID will be populated after save)
     * @return The saved user with generated ID
     */
    User save(User user);

    /**
     * Find a user by their email address.
     *
     * @param email The email address
     * @return Optional containing the user if found
     */
    Optional<User> findByEmail(String email);

    /**
     * Find a user by their client ID.
     *
     * @param clientId The client identifier
     * @return Optional containing the user if found
     */
    Optional<User> findByClientId(String clientId);

    /**
     * Check if a user exists with the given email.
     *
     * @param email The email address
     * @return true if a user with this email exists
     */
    boolean existsByEmail(String email);

    /**
     * Update the last login timestamp for a user.
     *
     * @param email The user's email address
     */
    void updateLastLogin(String email);

    /**
     * Disable a user account.
     *
     * @param email The user's email address
     * @return true if user was disabled, false if not found
     */
    boolean disable(String email);
}
