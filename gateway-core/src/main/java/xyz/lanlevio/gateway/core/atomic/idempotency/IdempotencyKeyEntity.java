package xyz.lanlevio.gateway.core.atomic.idempotency;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A processed idempotency key (row of {@code idempotency_keys}) with the response stored for it,
 * if any. Its presence marks the operation as done.
 */
@Entity
@Table(name = "idempotency_keys")
public class IdempotencyKeyEntity {

    @Id
    @Column(name = "key")
    private String key;

    @Column(name = "response_json")
    private String responseJson;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    protected IdempotencyKeyEntity() {
    }

    public IdempotencyKeyEntity(String key, String responseJson) {
        this.key = key;
        this.responseJson = responseJson;
        this.createdAt = Instant.now();
    }
}
