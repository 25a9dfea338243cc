package xyz.lanlevio.gateway.app.config;

import java.time.Duration;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

import xyz.lanlevio.gateway.api.service.voucher.VoucherBackingConfig;

/**
 * Bound from gateway.wallet.*. Every nested section starts as a default instance, so a section
 * left out of configuration keeps its defaults instead of being null. Wallet support stays off
 * unless enabled is set to true.
 */
@ConfigurationProperties(prefix = "gateway.wallet")
public class GatewayWalletProperties {

    private boolean enabled = false;
    private Mint mint = new Mint();
    private Database database = new Database();
    private CircuitBreaker circuitBreaker = new CircuitBreaker();
    private Voucher voucher = new Voucher();
    private Nostr nostr = new Nostr();
    private MockPayment mockPayment = new MockPayment();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Mint getMint() {
        return mint;
    }

    public void setMint(Mint mint) {
        this.mint = mint;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

    public void setCircuitBreaker(CircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    public Nostr getNostr() {
        return nostr;
    }

    public void setNostr(Nostr nostr) {
        this.nostr = nostr;
    }

    public MockPayment getMockPayment() {
        return mockPayment;
    }

    public void setMockPayment(MockPayment mockPayment) {
        this.mockPayment = mockPayment;
    }

    /**
     * Mock payment configuration for development and testing environments.
     * Enables testing of payment flows without real Lightning Network payments.
     */
    public static class MockPayment {
        /**
         * Enable mock payment mode
         */
        private boolean enabled = false;

        /**
         * Base URL of the mock Phoenixd server
         */
        private String phoenixdUrl = "http://phoenixd-mock:9740";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getPhoenixdUrl() {
            return phoenixdUrl;
        }

        public void setPhoenixdUrl(String phoenixdUrl) {
            this.phoenixdUrl = phoenixdUrl;
        }
    }

    public static class Mint {
        private String url = "http://localhost:7777";
        /**
         * Durations bind from strings such as "10s" or "2m". A connect failure is reported after
         * 10 seconds, while a slow read is allowed 30 seconds.
         */
        private Duration connectTimeout = Duration.ofSeconds(10);
        private Duration readTimeout = Duration.ofSeconds(30);

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Duration getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public Duration getReadTimeout() {
            return readTimeout;
        }

        public void setReadTimeout(Duration readTimeout) {
            this.readTimeout = readTimeout;
        }
    }

    public static class Database {
        /**
         * Uses an in-memory H2 database by default. DB_CLOSE_DELAY=-1 keeps the database alive
         * while the JVM runs, so data survives closed pool connections but is lost on restart.
         */
        private String url = "jdbc:h2:mem:wallet;DB_CLOSE_DELAY=-1";
        private String username = "sa";
        private String password = "";
        private String driverClassName = "org.h2.Driver";
        private int maximumPoolSize = 5;
        private Duration connectionTimeout = Duration.ofSeconds(30);

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDriverClassName() {
            return driverClassName;
        }

        public void setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        public int getMaximumPoolSize() {
            return maximumPoolSize;
        }

        public void setMaximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
        }

        public Duration getConnectionTimeout() {
            return connectionTimeout;
        }

        public void setConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }
    }

    /**
     * Circuit breaker configuration for gateway wallet operations.
     */
    public static class CircuitBreaker {
        /**
         * Enable circuit breaker for gateway wallet operations.
         * Default: true
         */
        private boolean enabled = true;

        /**
         * Failure rate threshold percentage (0-100).
         * When the percentage of failed calls exceeds this threshold, the circuit opens.
         * Default: 50.0 (50%)
         */
        private float failureRateThreshold = 50.0f;

        /**
         * Number of calls in the sliding window used to calculate failure rate.
         * Default: 20
         */
        private int slidingWindowSize = 20;

        /**
         * Number of permitted calls when the circuit breaker is half-open.
         * These calls are used to determine if the circuit should close.
         * Default: 3
         */
        private int permittedCallsInHalfOpen = 3;

        /**
         * Duration to wait in open state before transitioning to half-open.
         * Default: 10 seconds
         */
        private Duration waitDurationInOpenState = Duration.ofSeconds(10);

        /**
         * Slow call rate threshold percentage (0-100).
         * Calls slower than {@link #slowCallDurationThreshold} are considered slow.
         * Default: 100.0
         */
        private float slowCallRateThreshold = 100.0f;

        /**
         * Duration threshold for slow call detection.
         * Calls taking longer than this are considered slow.
         * Default: 5 seconds
         */
        private Duration slowCallDurationThreshold = Duration.ofSeconds(5);

        /**
         * None of these values is range-checked here, unlike the Voucher setters, so whatever
         * binds is stored exactly as given.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public float getFailureRateThreshold() {
            return failureRateThreshold;
        }

        public void setFailureRateThreshold(float failureRateThreshold) {
            this.failureRateThreshold = failureRateThreshold;
        }

        public int getSlidingWindowSize() {
            return slidingWindowSize;
        }

        public void setSlidingWindowSize(int slidingWindowSize) {
            this.slidingWindowSize = slidingWindowSize;
        }

        public int getPermittedCallsInHalfOpen() {
            return permittedCallsInHalfOpen;
        }

        public void setPermittedCallsInHalfOpen(int permittedCallsInHalfOpen) {
            this.permittedCallsInHalfOpen = permittedCallsInHalfOpen;
        }

        public Duration getWaitDurationInOpenState() {
            return waitDurationInOpenState;
        }

        public void setWaitDurationInOpenState(Duration waitDurationInOpenState) {
            this.waitDurationInOpenState = waitDurationInOpenState;
        }

        public float getSlowCallRateThreshold() {
            return slowCallRateThreshold;
        }

        public void setSlowCallRateThreshold(float slowCallRateThreshold) {
            this.slowCallRateThreshold = slowCallRateThreshold;
        }

        public Duration getSlowCallDurationThreshold() {
            return slowCallDurationThreshold;
        }

        public void setSlowCallDurationThreshold(Duration slowCallDurationThreshold) {
            this.slowCallDurationThreshold = slowCallDurationThreshold;
        }
    }

    /**
     * Configuration for voucher issuance behavior.
     * Controls how vouchers are sized, backed, and priced.
     */
    public static class Voucher implements VoucherBackingConfig {

        /**
         * Rounding mode enum (mirrors gateway-api RoundingMode).
         * Used for property binding and mapped to VoucherBackingConfig's RoundingMode.
         */
        public enum RoundingMode {
            /**
             * Every constant needs a case in toApiRoundingMode. That switch has no default, so a
             * new constant without a case will not compile. Spring's relaxed enum binding also
             * accepts the lowercase forms floor, ceil and round.
             */
            FLOOR, CEIL, ROUND;

            /**
             * Converts this internal enum to the gateway-api RoundingMode.
             * @return the matching VoucherBackingConfig.RoundingMode
             */
            public VoucherBackingConfig.RoundingMode toApiRoundingMode() {
                return switch (this) {
                    case FLOOR -> VoucherBackingConfig.RoundingMode.FLOOR;
                    case CEIL -> VoucherBackingConfig.RoundingMode.CEIL;
                    case ROUND -> VoucherBackingConfig.RoundingMode.ROUND;
                };
            }
        }

        /**
         * Backup mode: 'local' (in-memory/demo) or 'nostr' (decentralized, requires configuration)
         * Default: 'local'
         */
        private String backupMode = "local";

        /**
         * Fixed backing amount in satoshis for fixed-backing mode (swapEnabled=false).
         * Must be at least 1.
         * Default: 1 sat
         */
        private long fixedBackingSats = 1;

        /**
         * Minimum backing amount in satoshis for swap-enabled mode.
         * Must be at least 1.
         * Default: 10 sats
         */
        private long minimalBackingSats = 10;

        /**
         * Sats-per-minor-unit conversion rate for swap-enabled mode.
         * Must be at least 1.
         * Default: 1 (1:1 backing ratio)
         */
        private int satsPerMinorUnit = 1;

        /**
         * Rounding mode for fractional ecash calculations.
         * Options: floor, ceil, round
         * Default: floor
         */
        private RoundingMode roundingMode = RoundingMode.FLOOR;

        /**
         * Platform fee rate (0.0 to 1.0) applied on top of the token amount.
         * See {@link #calculateCostWithFee(long)} and {@link #calculatePlatformFee(long)}.
         * Default: 0.025 (2.5%)
         */
        private double platformFeeRate = 0.025;

        /**
         * Enable auto-pay.
         * Default: true
         */
        private boolean autopay = true;

        /**
         * Target granularity in cents for voucher pricing.
         * Must be non-negative. Default: 0 (disabled)
         */
        private int targetGranularityCents = 0;

        /**
         * Enable swap-enabled mode (true) vs fixed-backing mode (false).
         * In fixed-backing mode each voucher is backed by fixedBackingSats.
         * Default: true (swap-enabled mode)
         */
        private boolean swapEnabled = true;

        /**
         * @deprecated Use platformFeeRate instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        private double discountRate = 0.0;

        /**
         * @deprecated Use platformFeeRate instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        private double platformFee = 0.0;

        // Getters and setters
        public String getBackupMode() {
            // This never returns null, because setBackupMode maps null to "local".
            return backupMode;
        }

        public void setBackupMode(String backupMode) {
            // Only the exact lowercase values pass, so "Local" or "NOSTR" throw and fail property
            // binding. Null is allowed and resets the mode to local.
            if (backupMode != null && !backupMode.equals("local") && !backupMode.equals("nostr")) {
                throw new IllegalArgumentException("backupMode must be 'local' or 'nostr'");
            }
            this.backupMode = backupMode != null ? backupMode : "local";
        }

        public long getFixedBackingSats() {
            return fixedBackingSats;
        }

        public void setFixedBackingSats(long fixedBackingSats) {
            // Zero and negative values are rejected, so fixed-backing mode always backs a voucher
            // with at least 1 sat.
            if (fixedBackingSats < 1) {
                throw new IllegalArgumentException("fixedBackingSats must be at least 1");
            }
            this.fixedBackingSats = fixedBackingSats;
        }

        public long getMinimalBackingSats() {
            return minimalBackingSats;
        }

        public void setMinimalBackingSats(long minimalBackingSats) {
            // Same lower bound of 1 as fixedBackingSats, checked separately because the two values
            // apply to different modes.
            if (minimalBackingSats < 1) {
                throw new IllegalArgumentException("minimalBackingSats must be at least 1");
            }
            this.minimalBackingSats = minimalBackingSats;
        }

        public int getSatsPerMinorUnit() {
            return satsPerMinorUnit;
        }

        public void setSatsPerMinorUnit(int satsPerMinorUnit) {
            // Zero is rejected along with negatives, so the rate is always at least 1 sat per
            // minor unit.
            if (satsPerMinorUnit < 1) {
                throw new IllegalArgumentException("satsPerMinorUnit must be at least 1");
            }
            this.satsPerMinorUnit = satsPerMinorUnit;
        }

        /**
         * Gets the internal RoundingMode enum.
         */
        public RoundingMode getInternalRoundingMode() {
            return roundingMode;
        }

        /**
         * Implements VoucherBackingConfig.getRoundingMode().
         * Returns the gateway-api RoundingMode matching the configured value.
         */
        @Override
        public VoucherBackingConfig.RoundingMode getRoundingMode() {
            // This never returns null, because setRoundingMode maps null to FLOOR before the
            // mapping runs.
            return roundingMode.toApiRoundingMode();
        }

        public void setRoundingMode(RoundingMode roundingMode) {
            // A null value falls back to FLOOR, the same as the field default.
            this.roundingMode = roundingMode != null ? roundingMode : RoundingMode.FLOOR;
        }

        public double getPlatformFeeRate() {
            return platformFeeRate;
        }

        public void setPlatformFeeRate(double platformFeeRate) {
            // Both ends are inclusive. A rate of 0.0 charges no fee, and 1.0 makes the fee equal
            // to the token amount.
            if (platformFeeRate < 0.0 || platformFeeRate > 1.0) {
                throw new IllegalArgumentException("platformFeeRate must be between 0.0 and 1.0");
            }
            this.platformFeeRate = platformFeeRate;
        }

        public boolean isAutopay() {
            return autopay;
        }

        public void setAutopay(boolean autopay) {
            this.autopay = autopay;
        }

        public int getTargetGranularityCents() {
            return targetGranularityCents;
        }

        public void setTargetGranularityCents(int targetGranularityCents) {
            // Zero is allowed and leaves granularity disabled. Only negative values throw.
            if (targetGranularityCents < 0) {
                throw new IllegalArgumentException("targetGranularityCents must be non-negative");
            }
            this.targetGranularityCents = targetGranularityCents;
        }

        public boolean isSwapEnabled() {
            return swapEnabled;
        }

        public void setSwapEnabled(boolean swapEnabled) {
            this.swapEnabled = swapEnabled;
        }


        /**
         * @deprecated Use platformFeeRate instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public double getDiscountRate() {
            return discountRate;
        }

        /**
         * @deprecated Use platformFeeRate instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public void setDiscountRate(double discountRate) {
            // The deprecated discountRate and platformFee feed only calculateCost and
            // calculatePlatformContribution. The current fee methods never read them.
            if (discountRate < 0.0 || discountRate > 1.0) {
                throw new IllegalArgumentException("discountRate must be between 0.0 and 1.0");
            }
            this.discountRate = discountRate;
        }

        /**
         * @deprecated Use platformFeeRate instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public double getPlatformFee() {
            return platformFee;
        }

        /**
         * @deprecated Use platformFeeRate instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public void setPlatformFee(double platformFee) {
            if (platformFee < 0.0 || platformFee > 1.0) {
                throw new IllegalArgumentException("platformFee must be between 0.0 and 1.0");
            }
            this.platformFee = platformFee;
        }

        /**
         * Calculates the total cost (sats) to request a token of the given amount,
         * including platform fee.
         *
         * The platform fee percentage is applied on top of the token amount.
         *
         * Example:
         *   - Token amount: 97 sats
         *   - Platform fee rate: 0.025 (2.5%)
         *   - Fee: 97 × 0.025 = 2.425 → rounded to 2 sats
         *   - Total cost: 97 + 2 = 99 sats
         *
         * @param tokenAmount the token amount in sats
         * @return total cost in sats (token + fee)
         */
        public long calculateCostWithFee(long tokenAmount) {
            // The fee always rounds half-up through Math.round and ignores roundingMode. At the
            // default rate, amounts under 20 sats pay no fee: 19 × 0.025 = 0.475 rounds to 0, so
            // the cost is 19. The result always equals tokenAmount +
            // calculatePlatformFee(tokenAmount).
            double fee = tokenAmount * platformFeeRate;
            return tokenAmount + Math.round(fee);
        }

        /**
         * Calculates the platform fee for the given token amount.
         *
         * @param tokenAmount the token amount in sats
         * @return platform fee in sats (rounded to nearest integer)
         */
        public long calculatePlatformFee(long tokenAmount) {
            // This is the same expression as in calculateCostWithFee, so the fee and the total
            // stay consistent. For example, 400 sats at 0.025 gives a fee of 10 and a total of
            // 410.
            return Math.round(tokenAmount * platformFeeRate);
        }

        /**
         * Calculates the total cost to request a token of the given amount.
         * Accounts for both the discount and platform contribution.
         *
         * Cost = (faceValue × (1 - discountRate)) × (1 + platformFee)
         *
         * @param faceValue the token's face value in minor units
         * @return the total cost in minor units
         * @deprecated Use calculateCostWithFee instead
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public long calculateCost(long faceValue) {
            // The discount is applied first, then the markup. With faceValue 100, discountRate 0.1
            // and platformFee 0.1, the cost is 90 × 1.1 = 99. With both rates at their 0.0
            // defaults, the face value is returned unchanged.
            double baseCost = faceValue * (1.0 - discountRate);
            double totalCost = baseCost * (1.0 + platformFee);
            return Math.round(totalCost);
        }

        /**
         * Calculates the platform's contribution for a given face value,
         * based on the discount rate.
         *
         * @param faceValue the token's face value in minor units
         * @return the platform's contribution in minor units
         * @deprecated Platform fees are now calculated differently
         */
        @Deprecated(since = "5.10", forRemoval = true)
        public long calculatePlatformContribution(long faceValue) {
            // Only discountRate is used, so at its 0.0 default this always returns 0.
            return Math.round(faceValue * discountRate);
        }
    }

    /**
     * Nostr-based backup configuration.
     * Only required when backupMode='nostr'.
     */
    public static class Nostr {
        /**
         * List of Nostr relay URLs to connect to for backup operations.
         * Examples: ["wss://relay.nsec.app", "wss://nos.lol"]
         */
        private List<String> relays = List.of();

        /**
         * Interval in seconds between automatic backup syncs.
         * Default: 3600 (1 hour)
         */
        private int syncInterval = 3600;

        /**
         * Enable automatic periodic backups to Nostr relays.
         * Default: false (manual backups only)
         */
        private boolean autoSync = false;

        /**
         * Nostr pubkey for NUT-18 NUTZAP redemption.
         */
        private String nutzapPubkey;

        /**
         * Enable automatic redemption of incoming NUT-18 NUTZAP payments.
         * Default: false (manual redemption only)
         */
        private boolean autoRedeem = false;

        /**
         * Preferred mint URLs for NUTZAP redemption.
         * Empty list means no preference.
         */
        private List<String> preferredMints = List.of();

        // Getters and setters
        public List<String> getRelays() {
            return relays;
        }

        public void setRelays(List<String> relays) {
            // Null becomes an empty list, so callers need no null check. The default List.of() is
            // immutable, so callers must not add to the returned list.
            this.relays = relays != null ? relays : List.of();
        }

        public int getSyncInterval() {
            return syncInterval;
        }

        public void setSyncInterval(int syncInterval) {
            // No range check is made, so zero or negative intervals are stored as given.
            this.syncInterval = syncInterval;
        }

        public boolean isAutoSync() {
            return autoSync;
        }

        public void setAutoSync(boolean autoSync) {
            this.autoSync = autoSync;
        }

        public String getNutzapPubkey() {
            // There is no default, so this returns null until a pubkey is configured.
            return nutzapPubkey;
        }

        public void setNutzapPubkey(String nutzapPubkey) {
            this.nutzapPubkey = nutzapPubkey;
        }

        public boolean isAutoRedeem() {
            return autoRedeem;
        }

        public void setAutoRedeem(boolean autoRedeem) {
            this.autoRedeem = autoRedeem;
        }

        public List<String> getPreferredMints() {
            return preferredMints;
        }

        public void setPreferredMints(List<String> preferredMints) {
            // Null becomes an immutable empty list, which means no mint preference.
            this.preferredMints = preferredMints != null ? preferredMints : List.of();
        }
    }
}
