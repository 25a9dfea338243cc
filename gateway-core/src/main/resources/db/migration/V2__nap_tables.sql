-- NAP session, challenge and ACL stores (JdbcSessionStore, JdbcChallengeStore, JdbcAclStore).
CREATE TABLE nap_session (
    session_id         VARCHAR(64)  PRIMARY KEY,
    access_token_hash  VARCHAR(64)  NOT NULL UNIQUE,
    principal_pubkey   VARCHAR(64)  NOT NULL,
    principal_npub     VARCHAR(100),
    roles              TEXT         NOT NULL,
    permissions        TEXT         NOT NULL,
    created_at         BIGINT       NOT NULL,
    last_seen_at       BIGINT       NOT NULL,
    expires_at         BIGINT       NOT NULL,
    absolute_expiry_at BIGINT       NOT NULL,
    acl_refreshed_at   BIGINT       NOT NULL,
    revoked_at         BIGINT,
    step_up_expires_at BIGINT
);

CREATE TABLE nap_challenge (
    challenge_id VARCHAR(64)  PRIMARY KEY,
    challenge    VARCHAR(128) NOT NULL,
    created_at   BIGINT       NOT NULL,
    expires_at   BIGINT       NOT NULL,
    consumed_at  BIGINT
);

CREATE TABLE nap_acl (
    app_id     VARCHAR(64) NOT NULL,
    pubkey     VARCHAR(64) NOT NULL,
    role       VARCHAR(64) NOT NULL,
    suspended  BOOLEAN     NOT NULL DEFAULT FALSE,
    updated_at BIGINT      NOT NULL,
    PRIMARY KEY (app_id, pubkey)
);
