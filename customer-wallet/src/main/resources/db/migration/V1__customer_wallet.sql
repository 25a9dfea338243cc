-- Customer wallet tables, in the plainest form that the service's SQL and JPA mappings use.

CREATE TABLE receive_escrow (
    id                    BIGSERIAL PRIMARY KEY,
    receive_id            TEXT NOT NULL UNIQUE,
    recipient_pubkey      TEXT NOT NULL,
    amount_sats           BIGINT NOT NULL,
    mint_url              TEXT NOT NULL,
    face_value            BIGINT,
    original_face_value   BIGINT,
    face_value_source     TEXT,
    face_unit             TEXT,
    face_decimals         INTEGER,
    original_token_amount BIGINT,
    backing_strategy      TEXT,
    issuance_ratio        DOUBLE PRECISION,
    issuer_id             TEXT,
    status                TEXT NOT NULL,
    idempotency_key       TEXT UNIQUE,
    token_key             TEXT UNIQUE,
    claimed_at            TIMESTAMPTZ,
    acknowledged_at       TIMESTAMPTZ,
    created_at            TIMESTAMPTZ NOT NULL DEFAULT now(),
    expires_at            TIMESTAMPTZ NOT NULL
);

CREATE TABLE received_token_dm (
    event_id          TEXT PRIMARY KEY,
    sender_pubkey     TEXT,
    amount            BIGINT NOT NULL,
    unit              TEXT,
    voucher_id        TEXT,
    face_value        BIGINT,
    face_unit         TEXT,
    face_decimals     INTEGER,
    token_amount      BIGINT,
    backing_strategy  TEXT,
    issuer_id         TEXT,
    recipient_pubkey  TEXT NOT NULL,
    memo              TEXT,
    received_at       TIMESTAMPTZ NOT NULL,
    status            TEXT NOT NULL,
    claimed_at        TIMESTAMPTZ,
    expires_at        TIMESTAMPTZ,
    relays_json       TEXT,
    request_id        TEXT,
    bundle_id         TEXT,
    bundle_total      BIGINT,
    bundle_part_index INTEGER,
    bundle_part_count INTEGER,
    bundle_part_id    TEXT,
    bundle_attempt    INTEGER
);

CREATE TABLE pending_voucher (
    voucher_id    TEXT PRIMARY KEY,
    sealed_recipe BYTEA NOT NULL,
    created_at    TIMESTAMPTZ NOT NULL,
    attempted_at  TIMESTAMPTZ,
    attempts      INTEGER NOT NULL DEFAULT 0,
    claimed_until TIMESTAMPTZ NOT NULL DEFAULT 'epoch'
);

CREATE TABLE issuance_budget (
    issuer_id    TEXT NOT NULL,
    budget_day   DATE NOT NULL,
    face_unit    TEXT NOT NULL,
    issued_minor BIGINT NOT NULL,
    updated_at   TIMESTAMPTZ NOT NULL,
    PRIMARY KEY (issuer_id, budget_day, face_unit)
);

CREATE TABLE recovery_challenges (
    id                UUID PRIMARY KEY DEFAULT gen_random_uuid(),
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

CREATE TABLE recovery_audit_log (
    id           BIGSERIAL PRIMARY KEY,
    challenge_id UUID,
    nip05        TEXT NOT NULL,
    event_type   TEXT NOT NULL,
    ip_address   TEXT,
    user_agent   TEXT,
    details      JSONB,
    created_at   TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE service_credentials (
    service_id    TEXT PRIMARY KEY,
    token_hash    TEXT NOT NULL,
    allowed_paths JSONB NOT NULL,
    valid_until   TIMESTAMPTZ NOT NULL,
    created_at    TIMESTAMPTZ NOT NULL DEFAULT now(),
    rotated_at    TIMESTAMPTZ
);

CREATE TABLE purge_job_audit (
    id           BIGSERIAL PRIMARY KEY,
    job_name     TEXT NOT NULL,
    rows_deleted INTEGER NOT NULL,
    duration_ms  INTEGER NOT NULL,
    replica_id   TEXT,
    ran_at       TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE voucher_token_hash (
    token_hash TEXT PRIMARY KEY,
    expires_at TIMESTAMPTZ NOT NULL
);

CREATE TABLE btc_rate_agreement (
    id           BIGSERIAL PRIMARY KEY,
    currency     VARCHAR(3) NOT NULL,
    btc_price    DOUBLE PRECISION NOT NULL,
    source       VARCHAR(128) NOT NULL,
    source_count INTEGER NOT NULL,
    fetched_at   TIMESTAMPTZ NOT NULL
);

CREATE TABLE voucher_reissue_claim (
    predecessor_hash VARCHAR(64) PRIMARY KEY,
    proposed_hash    VARCHAR(64) NOT NULL,
    signed_secret    TEXT NOT NULL,
    voucher_id       TEXT,
    claimed_at       TIMESTAMPTZ NOT NULL
);

CREATE TABLE dm_token_inbox (
    dm_event_id       VARCHAR(128) NOT NULL,
    recipient_pubkey  VARCHAR(64) NOT NULL,
    gateway_send_id   VARCHAR(64),
    bundle_id         VARCHAR(64),
    bundle_part_index INTEGER,
    bundle_part_count INTEGER,
    status            VARCHAR(32) NOT NULL,
    delivered_at      TIMESTAMPTZ NOT NULL,
    claimed_at        TIMESTAMPTZ,
    failed_at         TIMESTAMPTZ,
    last_attempt_at   TIMESTAMPTZ,
    attempt_count     INTEGER NOT NULL DEFAULT 0,
    claim_path        VARCHAR(32),
    error_code        VARCHAR(64),
    error_message     TEXT,
    face_value        BIGINT,
    face_unit         VARCHAR(16),
    sender_pubkey     VARCHAR(128),
    PRIMARY KEY (dm_event_id, recipient_pubkey)
);

CREATE TABLE quote (
    id         BIGSERIAL PRIMARY KEY,
    quote_id   TEXT NOT NULL UNIQUE,
    invoice_id TEXT,
    state      TEXT NOT NULL,
    expires_at TIMESTAMPTZ
);

CREATE TABLE voucher_burn (
    burn_id         UUID PRIMARY KEY,
    voucher_id      TEXT NOT NULL,
    mint_url        TEXT NOT NULL,
    amount          BIGINT NOT NULL,
    currency        TEXT,
    merchant_pubkey TEXT,
    status          TEXT NOT NULL,
    retry_count     INTEGER NOT NULL,
    max_retries     INTEGER NOT NULL,
    failure_reason  TEXT,
    next_retry_at   TIMESTAMPTZ,
    created_at      TIMESTAMPTZ NOT NULL,
    completed_at    TIMESTAMPTZ,
    failed_at       TIMESTAMPTZ
);

CREATE TABLE voucher_purchase (
    purchase_id      TEXT PRIMARY KEY,
    customer_pubkey  TEXT NOT NULL,
    face_value       BIGINT NOT NULL,
    face_unit        TEXT NOT NULL,
    face_decimals    INTEGER NOT NULL,
    amount_sats      BIGINT NOT NULL,
    merchant_lud16   TEXT,
    merchant_pubkey  TEXT,
    bolt11           TEXT NOT NULL,
    payment_hash     TEXT NOT NULL UNIQUE,
    status           TEXT NOT NULL,
    payment_preimage TEXT,
    voucher_id       TEXT,
    nutzap_event_id  TEXT,
    token            TEXT,
    created_at       TIMESTAMPTZ NOT NULL DEFAULT now(),
    expires_at       TIMESTAMPTZ NOT NULL,
    confirmed_at     TIMESTAMPTZ
);

-- ShedLock's lock rows for the scheduled jobs
CREATE TABLE shedlock (
    name       VARCHAR(64) PRIMARY KEY,
    lock_until TIMESTAMPTZ NOT NULL,
    locked_at  TIMESTAMPTZ NOT NULL,
    locked_by  VARCHAR(255) NOT NULL
);
