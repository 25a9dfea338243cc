package xyz.lanlevio.gateway.customer.voucher;

import java.time.Instant;

import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Builds the wire response for a voucher — the {@link VoucherResponse} the customer sees, derived
 * from its {@link StoredVoucher} (and, for a just-minted voucher, its token), or from a finalized
 * pending voucher.
 */
public final class VoucherResponseBuilder {

    /**
     * Static helpers only; never instantiated.
     */
    private VoucherResponseBuilder() {
    }

    /**
     * Converts a stored voucher to the wire response, carrying the stored voucher's token.
     *
     * @param voucher              the stored voucher
     * @param voucherDiscountRate  the configured discount rate at display time
     * @param voucherPlatformFee   the configured platform fee at display time
     * @return the response view
     */
    public static VoucherResponse toVoucherResponse(
            StoredVoucher voucher,
            double voucherDiscountRate,
            double voucherPlatformFee) {

        // The expiry is stored as epoch seconds; the wire carries it as an instant.
        Instant expiresAt = voucher.expiresAt() != null ? Instant.ofEpochSecond(voucher.expiresAt()) : null;

        long faceValue = voucher.faceValue();
        // With no stored token amount, the face value is used as the token amount.
        long tokenAmount = voucher.tokenAmount() != null
                ? voucher.tokenAmount().longValue()
                : faceValue;
        // Cost is recomputed from the rates passed in at display time, not read from the voucher,
        // so it follows the current configuration.
        long cost = VoucherAdapterHelpers.calculateVoucherCost(tokenAmount, voucherDiscountRate, voucherPlatformFee);
        // Fee is the remainder, so cost plus fee always equals tokenAmount. For example, 1000 with
        // a cost of 970 gives a fee of 30.
        long fee = tokenAmount - cost;

        // Mapped by enum name. Enum.valueOf throws IllegalArgumentException when the stored name
        // has no gateway counterpart. A missing strategy means PROPORTIONAL.
        BackingStrategy gatewayStrategy = voucher.backingStrategy() != null
                ? BackingStrategy.valueOf(voucher.backingStrategy().name())
                : BackingStrategy.PROPORTIONAL;

        // Token unit is always sat and payment state always CONFIRMED, whatever the face unit.
        // isSplit is TRUE or null, never FALSE.
        return VoucherResponse.builder()
                .voucherId(voucher.voucherId())
                .faceValue(faceValue)
                .faceUnit(voucher.unit())
                .faceDecimals(voucher.faceDecimals())
                .displayFaceValue(VoucherAdapterHelpers.formatFaceValue(
                        faceValue, voucher.unit(), voucher.faceDecimals()))
                .tokenAmount(tokenAmount)
                .tokenUnit("sat")
                .issuanceRatio(voucher.issuanceRatio())
                .backingStrategy(gatewayStrategy)
                .cost(cost)
                .fee(fee)
                .issuerId(voucher.issuerId())
                .issuerPublicKey(voucher.issuerPublicKey())
                .status(voucher.status())
                .paymentState("CONFIRMED")
                .memo(voucher.memo())
                .merchantMetadata(voucher.merchantMetadata())
                .issuedAt(voucher.issuedAt())
                .expiresAt(expiresAt)
                .token(voucher.token())
                .isSplit(voucher.hasParentContributions() ? Boolean.TRUE : null)
                .originalFaceValue(voucher.originalFaceValue())
                .build();
    }

    /**
     * Converts a stored voucher with the given Cashu token set — for a just-minted voucher whose token
     * hasn't been persisted yet.
     *
     * @param voucher              the stored voucher
     * @param token                the issued voucher token
     * @param voucherDiscountRate  the configured discount rate at display time
     * @param voucherPlatformFee   the configured platform fee at display time
     * @return the response view carrying the token
     */
    public static VoucherResponse toVoucherResponseWithToken(
            StoredVoucher voucher,
            String token,
            double voucherDiscountRate,
            double voucherPlatformFee) {

        // Same derivation as toVoucherResponse. Only the token differs: it comes from the
        // argument, not the stored voucher.
        Instant expiresAt = voucher.expiresAt() != null ? Instant.ofEpochSecond(voucher.expiresAt()) : null;

        long faceValue = voucher.faceValue();
        long tokenAmount = voucher.tokenAmount() != null
                ? voucher.tokenAmount().longValue()
                : faceValue;
        long cost = VoucherAdapterHelpers.calculateVoucherCost(tokenAmount, voucherDiscountRate, voucherPlatformFee);
        long fee = tokenAmount - cost;

        BackingStrategy gatewayStrategy = voucher.backingStrategy() != null
                ? BackingStrategy.valueOf(voucher.backingStrategy().name())
                : BackingStrategy.PROPORTIONAL;

        return VoucherResponse.builder()
                .voucherId(voucher.voucherId())
                .faceValue(faceValue)
                .faceUnit(voucher.unit())
                .faceDecimals(voucher.faceDecimals())
                .displayFaceValue(VoucherAdapterHelpers.formatFaceValue(
                        faceValue, voucher.unit(), voucher.faceDecimals()))
                .tokenAmount(tokenAmount)
                .tokenUnit("sat")
                .issuanceRatio(voucher.issuanceRatio())
                .backingStrategy(gatewayStrategy)
                .cost(cost)
                .fee(fee)
                .issuerId(voucher.issuerId())
                .issuerPublicKey(voucher.issuerPublicKey())
                .status(voucher.status())
                .paymentState("CONFIRMED")
                .memo(voucher.memo())
                .merchantMetadata(voucher.merchantMetadata())
                .issuedAt(voucher.issuedAt())
                .expiresAt(expiresAt)
                .token(token)
                .isSplit(voucher.hasParentContributions() ? Boolean.TRUE : null)
                .originalFaceValue(voucher.originalFaceValue())
                .build();
    }

    /**
     * The gateway-facing backing-strategy enum for a stored voucher — mapped by name, defaulting to
     * {@link BackingStrategy#PROPORTIONAL} when the voucher has none.
     */
    public static BackingStrategy gatewayStrategy(StoredVoucher voucher) {
        // The same mapping that both converters inline.
        return voucher.backingStrategy() != null
                ? BackingStrategy.valueOf(voucher.backingStrategy().name())
                : BackingStrategy.PROPORTIONAL;
    }

    /** Wire response from a finalized voucher — reconstructed from the original pending + stored token. */
    public static VoucherResponse toFinalizedVoucherResponse(VoucherRecords.FinalizedVoucher finalized) {
        // Nothing is recomputed here. Cost and fee are the values the pending voucher recorded,
        // unlike in the stored-voucher converters.
        VoucherRecords.PendingVoucher pending = finalized.original();

        // The pending voucher already holds the gateway enum, so no name mapping is needed.
        BackingStrategy gatewayStrategy = pending.backingStrategy() != null
                ? pending.backingStrategy()
                : BackingStrategy.PROPORTIONAL;

        // Status is always ISSUED, the issuer key comes from the finalized record, and expiry is
        // passed through as the pending voucher holds it. isSplit and originalFaceValue stay
        // unset.
        VoucherResponse.Builder builder = VoucherResponse.builder()
                .voucherId(pending.voucherId())
                .faceValue(pending.faceValue())
                .faceUnit(pending.faceUnit())
                .faceDecimals(pending.faceDecimals())
                .displayFaceValue(VoucherAdapterHelpers.formatFaceValue(
                        pending.faceValue(), pending.faceUnit(), pending.faceDecimals()))
                .tokenAmount(pending.tokenAmount())
                .tokenUnit("sat")
                .issuanceRatio(pending.issuanceRatio())
                .cost(pending.cost())
                .fee(pending.platformFee())
                .issuerId(pending.issuerId())
                .issuerPublicKey(finalized.issuerPublicKey())
                .status("ISSUED")
                .paymentState("CONFIRMED")
                .quoteId(pending.quoteId())
                .memo(pending.memo())
                .merchantMetadata(pending.merchantMetadata())
                .issuedAt(pending.issuedAt())
                .expiresAt(pending.voucherExpiresAt())
                .token(finalized.token())
                .backingStrategy(gatewayStrategy);

        return builder.build();
    }

}
