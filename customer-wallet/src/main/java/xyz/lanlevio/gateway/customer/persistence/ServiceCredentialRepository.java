package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Repository for service-to-service credentials.
 */
public interface ServiceCredentialRepository {

    /**
     * Look up a credential by {@code service_id}.
     */
    Optional<ServiceCredential> findByServiceId(String serviceId);

    /**
     * Insert or replace the credential for a service. Updates {@code rotated_at}
     * when overwriting an existing row.
     */
    void upsert(String serviceId, String tokenHash, List<String> allowedPaths, Instant validUntil);
}
