/*
 * Defines the fixed set of API error identifiers, each pairing a stable string code of the form
 * GROUP_NNN with a readable default message. Constants are grouped by domain, and each code's
 * prefix matches the group word at the start of the constant's name. Codes are written by hand
 * into each constructor call, so they don't follow declaration order or ordinal. Both fields are
 * final and set once by the constructor, then read only through the two getters.
 */
package xyz.lanlevio.gateway.api.dto.error;

/**
 * Standardized error codes for the API.
 *
 * <p>Follows the pattern: DOMAIN_SPECIFIC_ACTION
 * Examples: TOKEN_NOT_FOUND, VOUCHER_ALREADY_REDEEMED
 */
public enum ErrorCode {

    // Authentication & Authorization (AUTH_*)
    AUTH_MISSING_API_KEY("AUTH_001", "API key is required"),
    AUTH_INVALID_API_KEY("AUTH_002", "Invalid API key"),
    AUTH_API_KEY_EXPIRED("AUTH_003", "API key has expired"),
    AUTH_INVALID_SIGNATURE("AUTH_004", "Invalid request signature"),
    AUTH_SIGNATURE_EXPIRED("AUTH_005", "Request signature has expired"),
    AUTH_IP_NOT_ALLOWED("AUTH_006", "IP address not in whitelist"),
    /**
     * Numbering within a group isn't contiguous: AUTH jumps from AUTH_006 to AUTH_010. The string
     * code therefore can't be computed from a constant's position or ordinal and must be read
     * through getCode.
     */
    AUTH_INSUFFICIENT_SCOPE("AUTH_010", "Insufficient scope for this operation"),
    AUTH_POLICY_DENIED("AUTH_011", "Operation denied by policy"),

    // Identity Management (IDENTITY_*)
    IDENTITY_NOT_FOUND("IDENTITY_001", "Identity not found"),
    IDENTITY_ALREADY_EXISTS("IDENTITY_002", "Identity already exists"),
    IDENTITY_LOCKED("IDENTITY_003", "Identity is locked"),
    IDENTITY_INVALID_KEY("IDENTITY_004", "Invalid public key format"),
    IDENTITY_BUNKER_ERROR("IDENTITY_005", "Bunker communication error"),

    // NIP-05 (NIP05_*)
    NIP05_NOT_FOUND("NIP05_001", "NIP-05 identifier not found"),
    NIP05_ALREADY_EXISTS("NIP05_002", "NIP-05 identifier already exists"),
    NIP05_VERIFICATION_FAILED("NIP05_003", "NIP-05 verification failed"),
    NIP05_INVALID_FORMAT("NIP05_004", "Invalid NIP-05 format"),

    // Policy Management (POLICY_*)
    POLICY_NOT_FOUND("POLICY_001", "Policy not found"),
    POLICY_ALREADY_EXISTS("POLICY_002", "Policy already exists"),
    POLICY_INVALID_RULE("POLICY_003", "Invalid policy rule"),
    POLICY_IN_USE("POLICY_004", "Policy is attached to tokens"),

    // Token Management (TOKEN_*)
    TOKEN_NOT_FOUND("TOKEN_001", "Token not found"),
    TOKEN_EXPIRED("TOKEN_002", "Token has expired"),
    TOKEN_REVOKED("TOKEN_003", "Token has been revoked"),
    TOKEN_USAGE_EXCEEDED("TOKEN_004", "Token usage limit exceeded"),
    /**
     * This is a TOKEN code, distinct from POLICY_NOT_FOUND (POLICY_001), so a missing policy can
     * be reported under either group depending on which constant the caller picks.
     */
    TOKEN_INVALID_POLICY("TOKEN_005", "Invalid policy reference"),

    // Wallet Operations (WALLET_*)
    WALLET_INSUFFICIENT_BALANCE("WALLET_001", "Insufficient balance"),
    WALLET_OPERATION_FAILED("WALLET_002", "Wallet operation failed"),
    WALLET_INVALID_TOKEN("WALLET_003", "Invalid Cashu token"),
    WALLET_QUOTE_NOT_FOUND("WALLET_004", "Quote not found"),
    WALLET_QUOTE_NOT_PAID("WALLET_005", "Quote not yet paid"),

    // Send Operations (SEND_*)
    SEND_NOT_FOUND("SEND_001", "Send not found"),
    SEND_INVALID_STATE("SEND_002", "Invalid send state for this operation"),
    SEND_UNAUTHORIZED("SEND_003", "Not authorized to access this send"),
    SEND_IDEMPOTENCY_MISMATCH("SEND_004", "Idempotency key reused with different payload"),
    SEND_CONCURRENT("SEND_005", "Send already in progress for this voucher"),
    SEND_RECLAIM_FAILED("SEND_006", "Failed to reclaim send token"),
    /**
     * The SEND group runs SEND_001 to SEND_007 with no gaps; a new send error would take SEND_008.
     */
    SEND_INVALID_REQUEST("SEND_007", "Invalid send request"),

    // Voucher Operations (VOUCHER_*)
    VOUCHER_NOT_FOUND("VOUCHER_001", "Voucher not found"),
    VOUCHER_ALREADY_REDEEMED("VOUCHER_002", "Voucher already redeemed"),
    VOUCHER_EXPIRED("VOUCHER_003", "Voucher has expired"),
    VOUCHER_REVOKED("VOUCHER_004", "Voucher has been revoked"),
    VOUCHER_NOT_REDEEMABLE("VOUCHER_005", "Voucher cannot be redeemed"),
    VOUCHER_NOT_REVOCABLE("VOUCHER_006", "Voucher cannot be revoked"),
    VOUCHER_PURCHASE_NOT_FOUND("VOUCHER_007", "Voucher purchase not found"),
    VOUCHER_TOO_LARGE("VOUCHER_008", "Voucher amount too large for a single token"),
    VOUCHER_RATE_UNAVAILABLE("VOUCHER_009", "Exchange rate unavailable"),

    // Mint Operations (MINT_*)
    MINT_NOT_FOUND("MINT_001", "Mint not found"),
    MINT_ALREADY_CONFIGURED("MINT_002", "Mint already configured"),
    MINT_UNREACHABLE("MINT_003", "Mint is unreachable"),

    // Transaction Operations (TRANSACTION_*)
    TRANSACTION_NOT_FOUND("TRANSACTION_001", "Transaction not found"),
    TRANSACTION_EXPORT_FAILED("TRANSACTION_002", "Transaction export failed"),

    // Webhook Operations (WEBHOOK_*)
    WEBHOOK_NOT_FOUND("WEBHOOK_001", "Webhook not found"),
    WEBHOOK_ALREADY_EXISTS("WEBHOOK_002", "Webhook URL already registered"),
    WEBHOOK_INVALID_URL("WEBHOOK_003", "Invalid webhook URL"),
    WEBHOOK_DELIVERY_FAILED("WEBHOOK_004", "Webhook delivery failed"),
    WEBHOOK_INVALID_EVENT("WEBHOOK_005", "Invalid event type"),

    // Nostr Signing (SIGNING_*)
    SIGNING_FAILED("SIGNING_001", "Signing operation failed"),
    SIGNING_POLICY_DENIED("SIGNING_002", "Signing denied by policy"),
    SIGNING_INVALID_EVENT("SIGNING_003", "Invalid event format"),
    SIGNING_ENCRYPTION_FAILED("SIGNING_004", "Encryption operation failed"),
    SIGNING_DECRYPTION_FAILED("SIGNING_005", "Decryption operation failed"),

    // Validation (VALIDATION_*)
    VALIDATION_FAILED("VALIDATION_001", "Request validation failed"),
    VALIDATION_MISSING_FIELD("VALIDATION_002", "Required field is missing"),
    VALIDATION_INVALID_FORMAT("VALIDATION_003", "Invalid field format"),
    VALIDATION_CONSTRAINT_VIOLATION("VALIDATION_004", "Constraint violation"),

    // Rate Limiting (RATE_*)
    RATE_LIMIT_EXCEEDED("RATE_001", "Rate limit exceeded"),
    RATE_LIMIT_QUOTA_EXCEEDED("RATE_002", "Daily quota exceeded"),

    // Portal Operations (PORTAL_*)
    PORTAL_NOT_MERCHANT("PORTAL_001", "Not authorized as merchant"),
    PORTAL_CAMPAIGN_NOT_FOUND("PORTAL_002", "Campaign not found"),
    PORTAL_CAMPAIGN_NAME_CONFLICT("PORTAL_003", "Campaign name already exists"),
    /**
     * Carries the same message text as VOUCHER_NOT_FOUND but a different code (PORTAL_004 versus
     * VOUCHER_001). Anything that needs to tell the two apart must compare codes, not messages.
     */
    PORTAL_VOUCHER_NOT_FOUND("PORTAL_004", "Voucher not found"),
    /**
     * Same message as VOUCHER_NOT_REVOCABLE (VOUCHER_006) under a separate PORTAL code, so the two
     * stay distinguishable only by code.
     */
    PORTAL_VOUCHER_NOT_REVOCABLE("PORTAL_005", "Voucher cannot be revoked"),
    PORTAL_STREAM_TOKEN_INVALID("PORTAL_006", "Stream token is invalid or expired"),
    PORTAL_SYNC_NOT_READY("PORTAL_007", "Portal data sync not ready"),

    // Merchant Operations (MERCHANT_*)
    MERCHANT_SIGNED_EVENT_INVALID("MERCHANT_001", "Signed event validation failed"),
    MERCHANT_REAUTH_REQUIRED("MERCHANT_002", "Step-up re-authentication required"),
    MERCHANT_ISSUANCE_CONFIG_LOCKED("MERCHANT_003", "Issuance configuration is locked after first voucher"),
    MERCHANT_LEGACY_MIGRATION_REQUIRED("MERCHANT_004", "Legacy merchant data migration required"),
    MERCHANT_RELAY_DEGRADED("MERCHANT_005", "Relay service degraded"),
    MERCHANT_PUBKEY_MISMATCH("MERCHANT_006", "Event pubkey does not match authenticated identity"),
    /**
     * Overlaps in meaning with NIP05_ALREADY_EXISTS (NIP05_002) but has its own code and slightly
     * different wording, so the two remain separate values.
     */
    MERCHANT_NIP05_TAKEN("MERCHANT_007", "NIP-05 identifier is already taken"),
    MERCHANT_ONBOARDING_NOT_STARTED("MERCHANT_008", "Onboarding has not been started"),
    MERCHANT_SYNC_OPERATION_FAILED("MERCHANT_009", "Sync operation failed"),

    // General (INTERNAL_*)
    INTERNAL_ERROR("INTERNAL_001", "Internal server error"),
    INTERNAL_BUNKER_UNAVAILABLE("INTERNAL_002", "Bunker service unavailable"),
    /**
     * The semicolon ends the constant list, so new constants go before it. Each needs a code
     * unique across the whole enum, since nothing here checks for duplicates.
     */
    INTERNAL_DATABASE_ERROR("INTERNAL_003", "Database error");

    /**
     * This is the client-facing identifier, kept apart from name(). Renaming a constant leaves
     * this value unchanged, while editing the string changes what getCode returns.
     */
    private final String code;
    /**
     * This is the fixed text supplied with each constant; the enum has no way to change it after
     * construction.
     */
    private final String defaultMessage;

    /**
     * Enum constructors are implicitly private, so only the constant list above calls this, once
     * per constant when the enum class is initialized.
     */
    ErrorCode(String code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    /**
     * Returns the hand-assigned code, for example "VOUCHER_002" for VOUCHER_ALREADY_REDEEMED,
     * rather than the constant's name.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the message given at construction, for example "Insufficient balance" for
     * WALLET_INSUFFICIENT_BALANCE; the same string comes back on every call.
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
