CREATE TABLE cashback_record (
    cashback_id        UUID         PRIMARY KEY,
    merchant_pubkey    BYTEA        NOT NULL,
    idempotency_key    UUID         NOT NULL,
    amount_minor       BIGINT       NOT NULL,
    unit               VARCHAR(8)   NOT NULL,
    memo               TEXT,
    mint_url           VARCHAR(255) NOT NULL,
    voucher_id         VARCHAR(255) NOT NULL,
    safebox_claim_ref  VARCHAR(255) NOT NULL,
    safebox_claim_url  VARCHAR(255) NOT NULL,
    safebox_aes_key    VARCHAR(255),
    claim_code         VARCHAR(32),
    expires_at         TIMESTAMPTZ  NOT NULL,
    status             VARCHAR(32)  NOT NULL,
    compensation_state VARCHAR(32),
    created_at         TIMESTAMPTZ  NOT NULL,
    claimed_at         TIMESTAMPTZ,
    revoked_at         TIMESTAMPTZ,
    pin_hash           BYTEA,
    CONSTRAINT idx_cashback_record_merchant_idem UNIQUE (merchant_pubkey, idempotency_key)
);

CREATE INDEX idx_cashback_record_merchant_created ON cashback_record (merchant_pubkey, created_at DESC);

CREATE TABLE policy_ownership (
    policy_id       VARCHAR(255) PRIMARY KEY,
    owner_principal VARCHAR(255) NOT NULL,
    created_at      TIMESTAMPTZ  NOT NULL
);

CREATE TABLE portal_campaign (
    id                       VARCHAR(255) PRIMARY KEY,
    merchant_pubkey          VARCHAR(255) NOT NULL,
    name                     VARCHAR(255) NOT NULL,
    description              TEXT,
    start_date               DATE         NOT NULL,
    end_date                 DATE         NOT NULL,
    default_face_value_minor BIGINT,
    default_expiry_days      INTEGER,
    created_at               TIMESTAMPTZ  NOT NULL,
    updated_at               TIMESTAMPTZ  NOT NULL
);
