-- Gateway core schema: every table the core's JDBC SQL and JPA mappings use.

-- API keys (PostgresApiKeyRepository, gateway.api-keys.database.enabled=true)
CREATE TABLE api_keys (
    id                    BIGSERIAL PRIMARY KEY,
    api_key_id            TEXT NOT NULL UNIQUE,
    client_id             TEXT NOT NULL,
    secret_hash           TEXT NOT NULL,
    encrypted_secret      BYTEA,
    key_prefix            TEXT,
    name                  TEXT,
    description           TEXT,
    permissions           TEXT NOT NULL DEFAULT '[]',
    rate_limit_per_minute INTEGER NOT NULL DEFAULT 60,
    rate_limit_per_hour   INTEGER NOT NULL DEFAULT 1000,
    created_at            TIMESTAMPTZ NOT NULL DEFAULT now(),
    expires_at            TIMESTAMPTZ,
    last_used_at          TIMESTAMPTZ,
    revoked               BOOLEAN NOT NULL DEFAULT FALSE,
    revoked_at            TIMESTAMPTZ,
    rotated_from_id       TEXT,
    rotation_grace_until  TIMESTAMPTZ
);
CREATE INDEX idx_api_keys_client ON api_keys (client_id);
CREATE INDEX idx_api_keys_prefix ON api_keys (key_prefix);

CREATE TABLE api_key_audit (
    id            BIGSERIAL PRIMARY KEY,
    api_key_id    TEXT NOT NULL,
    event_type    TEXT NOT NULL,
    event_details TEXT,
    performed_by  TEXT,
    ip_address    TEXT,
    created_at    TIMESTAMPTZ NOT NULL DEFAULT now()
);

-- Internal service credentials (PostgresServiceCredentialRepository)
CREATE TABLE service_credentials (
    service_id    TEXT PRIMARY KEY,
    token_hash    TEXT NOT NULL,
    allowed_paths JSONB NOT NULL DEFAULT '[]',
    valid_until   TIMESTAMPTZ,
    created_at    TIMESTAMPTZ NOT NULL DEFAULT now(),
    rotated_at    TIMESTAMPTZ
);

-- Web UI users (PostgresUserRepository)
CREATE TABLE users (
    id            BIGSERIAL PRIMARY KEY,
    email         TEXT NOT NULL UNIQUE,
    password_hash TEXT NOT NULL,
    client_id     TEXT NOT NULL UNIQUE,
    display_name  TEXT,
    enabled       BOOLEAN NOT NULL DEFAULT TRUE,
    created_at    TIMESTAMPTZ NOT NULL DEFAULT now(),
    last_login_at TIMESTAMPTZ
);

-- Web Push subscriptions (JPA PushSubscriptionEntity)
CREATE TABLE push_subscription (
    id                      BIGSERIAL PRIMARY KEY,
    pubkey                  VARCHAR(64) NOT NULL,
    endpoint                VARCHAR(2048) NOT NULL,
    endpoint_hash           VARCHAR(64) NOT NULL,
    p256dh                  TEXT NOT NULL,
    auth                    TEXT NOT NULL,
    device_name             TEXT,
    user_agent              VARCHAR(512),
    active                  BOOLEAN NOT NULL DEFAULT TRUE,
    deactivation_reason     TEXT,
    notify_voucher_received BOOLEAN NOT NULL DEFAULT TRUE,
    notify_voucher_claimed  BOOLEAN NOT NULL DEFAULT TRUE,
    notify_voucher_expired  BOOLEAN NOT NULL DEFAULT TRUE,
    failure_count           INTEGER NOT NULL DEFAULT 0,
    created_at              TIMESTAMPTZ NOT NULL DEFAULT now(),
    last_used_at            TIMESTAMPTZ,
    UNIQUE (pubkey, endpoint_hash)
);

-- NIP-05 token recovery (PostgresRecoveryChallengeRepository)
CREATE TABLE recovery_challenges (
    id                UUID PRIMARY KEY,
    nip05             TEXT NOT NULL,
    pubkey_hex        TEXT NOT NULL,
    challenge_id      TEXT NOT NULL UNIQUE,
    method            TEXT NOT NULL,
    lightning_address TEXT,
    bolt11            TEXT,
    payment_hash      TEXT,
    amount_sats       INTEGER,
    challenge_message TEXT,
    status            TEXT NOT NULL,
    created_at        TIMESTAMPTZ NOT NULL DEFAULT now(),
    expires_at        TIMESTAMPTZ NOT NULL,
    verified_at       TIMESTAMPTZ,
    attempt_count     INTEGER NOT NULL DEFAULT 0,
    last_attempt_at   TIMESTAMPTZ,
    request_ip        TEXT
);
CREATE INDEX idx_recovery_challenges_nip05 ON recovery_challenges (nip05, created_at);

CREATE TABLE recovery_audit_log (
    id           BIGSERIAL PRIMARY KEY,
    challenge_id UUID,
    nip05        TEXT,
    event_type   TEXT NOT NULL,
    ip_address   TEXT,
    user_agent   TEXT,
    details      TEXT,
    created_at   TIMESTAMPTZ NOT NULL DEFAULT now()
);

-- Atomic purchase (VoucherPurchaseJdbcRepository, PurchaseStateMachine; JPA VoucherPurchaseEntity)
CREATE TABLE voucher_purchase (
    purchase_id               TEXT PRIMARY KEY,
    id                        BIGSERIAL NOT NULL UNIQUE,
    quote_id                  TEXT,
    customer_pubkey           TEXT,
    idempotency_key           TEXT,
    status                    TEXT NOT NULL,
    current_state             TEXT NOT NULL,
    face_value                BIGINT,
    face_unit                 TEXT,
    face_decimals             INTEGER,
    amount_sats               BIGINT,
    merchant_lud16            TEXT,
    merchant_pubkey           TEXT,
    token                     TEXT,
    voucher_id                TEXT,
    voucher_validity_days     INTEGER,
    version                   INTEGER NOT NULL DEFAULT 1,
    retry_count               INTEGER NOT NULL DEFAULT 0,
    created_at                TIMESTAMPTZ NOT NULL DEFAULT now(),
    updated_at                TIMESTAMPTZ,
    expires_at                TIMESTAMPTZ,
    last_state_change_at      TIMESTAMPTZ,
    client_mint_attempt_id    TEXT,
    quote_expires_at          TIMESTAMPTZ,
    bolt11_payment_hash       TEXT,
    mint_quote_request_sha256 TEXT UNIQUE,
    mint_quote_id             TEXT UNIQUE
);
CREATE INDEX idx_voucher_purchase_status ON voucher_purchase (status);
CREATE INDEX idx_voucher_purchase_state ON voucher_purchase (current_state);

CREATE TABLE atomic_purchase_quote (
    quote_id                TEXT PRIMARY KEY,
    merchant_id             TEXT,
    merchant_pubkey         TEXT,
    merchant_lud16          TEXT,
    face_value              BIGINT NOT NULL,
    face_unit               TEXT NOT NULL,
    face_decimals           INTEGER NOT NULL,
    sats_amount             BIGINT NOT NULL,
    payment_method          TEXT,
    voucher_validity_days   INTEGER,
    status                  TEXT NOT NULL,
    created_at              TIMESTAMPTZ NOT NULL DEFAULT now(),
    expires_at              TIMESTAMPTZ NOT NULL,
    consumed_by_purchase_id TEXT,
    consumed_at             TIMESTAMPTZ
);

CREATE TABLE escrow_ledger (
    id                  BIGSERIAL PRIMARY KEY,
    escrow_id           TEXT NOT NULL UNIQUE,
    purchase_id         TEXT NOT NULL,
    amount_sat          BIGINT NOT NULL,
    fee_sats            BIGINT NOT NULL DEFAULT 0,
    source_type         TEXT,
    source_payment_hash TEXT,
    source_invoice      TEXT,
    dest_payment_hash   TEXT,
    dest_preimage       TEXT,
    status              TEXT NOT NULL,
    created_at          TIMESTAMPTZ NOT NULL DEFAULT now(),
    held_at             TIMESTAMPTZ,
    released_at         TIMESTAMPTZ,
    refunded_at         TIMESTAMPTZ,
    expires_at          TIMESTAMPTZ,
    idempotency_key     TEXT,
    updated_at          TIMESTAMPTZ
);
CREATE INDEX idx_escrow_ledger_purchase ON escrow_ledger (purchase_id);

CREATE TABLE purchase_delivery (
    id               BIGSERIAL PRIMARY KEY,
    purchase_id      TEXT NOT NULL,
    delivery_type    TEXT,
    channel          TEXT,
    status           TEXT NOT NULL,
    attempt_count    INTEGER NOT NULL DEFAULT 0,
    dm_event_id      TEXT,
    relay_urls       TEXT,
    last_error_code  TEXT,
    claim_expires_at TIMESTAMPTZ,
    claimed_at       TIMESTAMPTZ,
    delivered_at     TIMESTAMPTZ,
    last_attempt_at  TIMESTAMPTZ,
    next_attempt_at  TIMESTAMPTZ,
    created_at       TIMESTAMPTZ NOT NULL DEFAULT now(),
    updated_at       TIMESTAMPTZ
);
CREATE INDEX idx_purchase_delivery_purchase ON purchase_delivery (purchase_id);

CREATE TABLE purchase_state_history (
    id              BIGSERIAL PRIMARY KEY,
    purchase_id     TEXT NOT NULL,
    from_state      TEXT,
    to_state        TEXT NOT NULL,
    transition_type TEXT,
    triggered_by    TEXT,
    error_message   TEXT,
    error_code      TEXT,
    metadata        JSONB,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    idempotency_key TEXT UNIQUE
);
CREATE INDEX idx_purchase_state_history_purchase ON purchase_state_history (purchase_id);

-- Idempotency keys (JDBC IdempotencyKeyRepository; JPA IdempotencyKeyEntity)
CREATE TABLE idempotency_keys (
    key             TEXT PRIMARY KEY,
    operation_type  TEXT,
    subject_id      TEXT,
    request_hash    TEXT,
    purchase_id     TEXT,
    response_status INTEGER,
    response_json   TEXT,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    expires_at      TIMESTAMPTZ
);

-- Atomic send (VoucherSendJdbcRepository, SendStateMachine)
CREATE TABLE voucher_send (
    id                          BIGSERIAL PRIMARY KEY,
    send_id                     TEXT NOT NULL UNIQUE,
    sender_pubkey               TEXT NOT NULL,
    recipient_pubkey            TEXT,
    source_token                TEXT,
    amount                      BIGINT NOT NULL,
    face_value                  BIGINT,
    face_unit                   TEXT,
    face_decimals               INTEGER,
    voucher_id                  TEXT,
    memo                        TEXT,
    payment_request_id          TEXT,
    issuer_id                   TEXT,
    backing_strategy            TEXT,
    send_token                  TEXT,
    keep_token                  TEXT,
    keep_face_value             BIGINT,
    sent_voucher_id             TEXT,
    status                      TEXT NOT NULL,
    current_state               TEXT NOT NULL,
    version                     INTEGER NOT NULL DEFAULT 1,
    retry_count                 INTEGER NOT NULL DEFAULT 0,
    last_error_code             TEXT,
    last_retry_at               TIMESTAMPTZ,
    next_retry_at               TIMESTAMPTZ,
    expires_at                  TIMESTAMPTZ,
    last_state_change_at        TIMESTAMPTZ,
    idempotency_key             TEXT UNIQUE,
    request_hash                TEXT,
    token_fingerprint           TEXT,
    dm_event_id                 TEXT,
    split_attempted_at          TIMESTAMPTZ,
    dm_attempted_at             TIMESTAMPTZ,
    created_at                  TIMESTAMPTZ NOT NULL DEFAULT now(),
    updated_at                  TIMESTAMPTZ,
    completed_at                TIMESTAMPTZ,
    is_full_send                BOOLEAN NOT NULL DEFAULT FALSE,
    voucher_expires_at          TIMESTAMPTZ,
    bundle_id                   TEXT,
    bundle_total                BIGINT,
    bundle_part_index           INTEGER,
    bundle_part_count           INTEGER,
    bundle_part_id              TEXT,
    bundle_attempt              INTEGER,
    witnesses                   TEXT,
    orphan_recovery_attempts    INTEGER NOT NULL DEFAULT 0,
    orphan_recovery_lease_until TIMESTAMPTZ,
    last_orphan_recovery_at     TIMESTAMPTZ
);
CREATE INDEX idx_voucher_send_state ON voucher_send (current_state);
CREATE INDEX idx_voucher_send_sender ON voucher_send (sender_pubkey, created_at);

CREATE TABLE voucher_send_pre_swap_blinding (
    send_id             TEXT NOT NULL,
    output_index        INTEGER NOT NULL,
    amount              BIGINT NOT NULL,
    secret_string       TEXT NOT NULL,
    blinding_factor_hex TEXT NOT NULL,
    blinded_message_hex TEXT,
    keyset_id           TEXT,
    PRIMARY KEY (send_id, output_index)
);

CREATE TABLE send_state_history (
    id              BIGSERIAL PRIMARY KEY,
    send_id         TEXT NOT NULL,
    from_state      TEXT,
    to_state        TEXT NOT NULL,
    transition_type TEXT,
    triggered_by    TEXT,
    error_message   TEXT,
    error_code      TEXT,
    metadata        JSONB,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    idempotency_key TEXT UNIQUE
);
CREATE INDEX idx_send_state_history_send ON send_state_history (send_id);

-- Outgoing webhook redelivery queue (JdbcWebhookDeliveryQueueRepository)
CREATE TABLE webhook_deliveries (
    id              UUID PRIMARY KEY DEFAULT gen_random_uuid(),
    webhook_id      UUID NOT NULL,
    target_url      TEXT NOT NULL,
    payload         JSONB NOT NULL,
    headers         JSONB,
    attempt_count   INTEGER NOT NULL DEFAULT 0,
    next_attempt_at TIMESTAMPTZ NOT NULL DEFAULT now(),
    last_status     INTEGER,
    last_error      TEXT,
    succeeded_at    TIMESTAMPTZ,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    updated_at      TIMESTAMPTZ NOT NULL DEFAULT now()
);
CREATE INDEX idx_webhook_deliveries_due ON webhook_deliveries (next_attempt_at) WHERE succeeded_at IS NULL;

-- Payments and quotes CRUD (JPA PaymentEntity, QuoteEntity)
CREATE TABLE payment (
    id               BIGSERIAL PRIMARY KEY,
    payment_id       TEXT UNIQUE,
    quote_id         TEXT NOT NULL,
    payment_hash     TEXT,
    amount           BIGINT,
    state            TEXT,
    payment_preimage TEXT,
    paid_at          TIMESTAMPTZ,
    created_at       TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE quote (
    id          BIGSERIAL PRIMARY KEY,
    quote_id    TEXT NOT NULL UNIQUE,
    invoice_id  TEXT,
    request     TEXT,
    amount      BIGINT,
    unit        TEXT,
    description TEXT,
    state       TEXT,
    expiry      BIGINT,
    created_at  TIMESTAMPTZ NOT NULL DEFAULT now()
);
