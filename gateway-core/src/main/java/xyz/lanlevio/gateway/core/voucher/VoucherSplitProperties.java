package xyz.lanlevio.gateway.core.voucher;

import org.springframework.boot.context.properties.ConfigurationProperties;

import xyz.lanlevio.gateway.api.dto.voucher.RoundingMode;
import xyz.lanlevio.gateway.api.service.voucher.VoucherBackingConfig;

/**
 * Configuration properties for the voucher split calculator.
 *
 * <p>These properties control how backing amounts are computed when creating
 * Cashu tokens from vouchers. Configure via application.yml or environment
 * variables.</p>
 */
@ConfigurationProperties(prefix = "gateway.voucher")
public class VoucherSplitProperties implements VoucherBackingConfig {

    /**
     * Properties bind under gateway.voucher, for example gateway.voucher.fixed-backing-sats. The
     * default backs FIXED vouchers with 1 sat.
     */
    private long fixedBackingSats = 1L;
    /**
     * Per the getter, this 10-sat default applies to both MINIMAL and PROPORTIONAL vouchers.
     */
    private long minimalBackingSats = 10L;
    /**
     * The default of 1 keeps a face-value minor unit and a satoshi one-to-one.
     */
    private int satsPerMinorUnit = 1;
    /**
     * The setter stores any value; the 0.0 to 1.0 range in the javadoc is not checked in this
     * class.
     */
    private double platformFeeRate = 0.0;
    /**
     * This is the api.dto RoundingMode, a different type from SatAmountCalculator.RoundingMode.
     */
    private RoundingMode roundingMode = RoundingMode.FLOOR;
    private boolean autopay = false;
    /**
     * 0 turns off order book alignment; any non-zero value aligns backing to that many cents.
     */
    private int targetGranularityCents = 0;

    /**
     * Flag to enable automatic swap with mint when format conversion is needed.
     *
     * <p>When enabled, voucher tokens are automatically swapped with the mint
     * to convert from P2PK-voucher format to standard Cashu format when
     * splitting is required (change scenarios).</p>
     */
    private boolean swapEnabled = true;

    /**
     * Returns the backing amount for FIXED strategy vouchers in satoshis.
     *
     * @return backing sats for fixed backing tokens
     */
    public long getFixedBackingSats() {
        return fixedBackingSats;
    }

    /**
     * Sets the backing amount for FIXED strategy vouchers in satoshis.
     *
     * @param value backing sats for fixed backing tokens
     */
    public void setFixedBackingSats(long value) {
        this.fixedBackingSats = value;
    }

    /**
     * Returns the backing amount for MINIMAL (wrapped) and PROPORTIONAL strategy vouchers in satoshis.
     *
     * @return the minimum backing in satoshis
     */
    public long getMinimalBackingSats() {
        return minimalBackingSats;
    }

    /**
     * Sets the minimum backing amount in satoshis.
     *
     * @param value the minimum backing in satoshis
     */
    public void setMinimalBackingSats(long value) {
        this.minimalBackingSats = value;
    }

    /**
     * Returns the conversion rate to use if the voucher currency is different from sats.
     *
     * @return the sats per minor currency unit
     */
    public int getSatsPerMinorUnit() {
        return satsPerMinorUnit;
    }

    /**
     * Sets the sats per minor unit conversion rate.
     *
     * <p>This converts voucher face values from the voucher currency's smallest
     * unit (e.g., cents for USD) to satoshis.</p>
     *
     * @param value satoshis per unit of face value
     */
    public void setSatsPerMinorUnit(int value) {
        this.satsPerMinorUnit = value;
    }

    /**
     * Returns the platform revenue share rate for proportional backing vouchers.
     *
     * <p>0.0 = 0%, 0.5 = 50%. This is taken from the merchant's share of the
     * proportional backing calculation.</p>
     *
     * @return the platform fee rate (0.0 to 1.0)
     */
    public double getPlatformFeeRate() {
        return platformFeeRate;
    }

    /**
     * Sets the platform revenue share rate.
     *
     * @param value the platform fee rate (0.0 to 1.0)
     */
    public void setPlatformFeeRate(double value) {
        this.platformFeeRate = value;
    }

    /**
     * Returns the rounding mode for fractional sat calculations.
     *
     * @return the rounding mode
     */
    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    /**
     * Sets the rounding mode for fractional sat calculations.
     *
     * @param value the rounding mode
     */
    public void setRoundingMode(RoundingMode value) {
        this.roundingMode = value;
    }

    /**
     * Flag to indicate if the system should operate in autopay mode.
     *
     * @return true if autopay is enabled
     */
    public boolean isAutopay() {
        return autopay;
    }

    /**
     * Sets the autopay flag.
     *
     * @param value true to enable autopay
     */
    public void setAutopay(boolean value) {
        this.autopay = value;
    }

    /**
     * Returns the target granularity of the BTC<>fiat order book off-ramping the digital settlements.
     *
     * <p>This is the size of each order book leg in cents.</p>
     *
     * <p>When non-zero, tokens are backed with amounts aligned to granularity boundaries:</p>
     * <ul>
     *   <li><strong>Full redemption:</strong> Backing rounded UP ("pool" target)</li>
     *   <li><strong>Split voucher (change):</strong> Backing rounded DOWN ("released" amount)</li>
     * </ul>
     *
     * <p>Set to 0 to disable order book alignment.</p>
     *
     * @return the target granularity
     */
    public int getTargetGranularityCents() {
        return targetGranularityCents;
    }

    /**
     * Sets the order book granularity.
     *
     * @param value the target granularity
     */
    public void setTargetGranularityCents(int value) {
        this.targetGranularityCents = value;
    }

    /**
     * Returns whether automatic swap with mint is enabled.
     *
     * <p>When enabled, the VoucherSplitCalculator will automatically swap
     * voucher tokens with the mint to convert to standard Cashu format
     * when splitting is required.</p>
     *
     * @return true if automatic swap is enabled, false otherwise
     */
    public boolean isSwapEnabled() {
        return swapEnabled;
    }

    /**
     * Sets whether automatic swap with mint is enabled.
     *
     * @param value true to enable, false to disable
     */
    public void setSwapEnabled(boolean value) {
        // Only stored here: the calculator bean in VoucherSplitConfiguration is built with a swap
        // service whatever this flag holds.
        this.swapEnabled = value;
    }
}
