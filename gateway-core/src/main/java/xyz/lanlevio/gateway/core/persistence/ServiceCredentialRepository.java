package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Repository for service credentials.
 * Supports token lookup, upsert for creation/rotation.
 */
public interface ServiceCredentialRepository {

    /**
     * Find credential by service ID.
     *
     * @param serviceId service identifier
     * @return credential if found, empty otherwise
     */
    Optional<ServiceCredential> findByServiceId(String serviceId);

    /**
     * Upsert credential (insert or update existing).
     *
     * @param serviceId service identifier
     * @param tokenHash hash of the token
     * @param allowedPaths paths the service may access
     * @param validUntil expiration timestamp (null = no expiry)
     */
    void upsert(
        String serviceId,
        String tokenHash,
        List<String> allowedPaths,
        Instant validUntil
    );
}
