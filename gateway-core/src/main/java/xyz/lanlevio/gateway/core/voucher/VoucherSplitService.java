/*
 * Checks voucher split requests, passes them to a split calculator, and turns its result into a
 * response DTO with display strings for both halves. It also parses a Cashu v4 token into an
 * ordered metadata map. For a split, executeVoucherSplit checks the token and a positive send
 * value, delegates the work, and then either passes exceptions through or wraps them. For a token,
 * inspect deserializes it, gets the signed voucher from the calculator, and sums the proof amounts
 * to derive the current face value. It then adds optional fields, and merchant data when a Nostr
 * client was injected. The calculator is required, while the Nostr client may be null.
 */
package xyz.lanlevio.gateway.core.voucher;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.api.service.voucher.VoucherValueCalculator;
import xyz.lanlevio.gateway.core.atomic.client.NostrQueryClient;
import xyz.lanlevio.gateway.core.swap.MintSwapService;

/**
 * Core-tier service for voucher split operations.
 *
 * <p>Delegates the split computation to {@link VoucherSplitCalculator}.
 * This service owns only the boundary concerns: typed-exception mapping, structured
 * logging, and DTO construction.</p>
 */
@Service
public class VoucherSplitService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherSplitService.class);

    private final VoucherSplitCalculator voucherSplitCalculator;
    /**
     * May be null; addMerchantMetadata then returns early, so inspect output never carries
     * merchant_metadata.
     */
    private final NostrQueryClient nostrQueryClient;

    public VoucherSplitService(
            VoucherSplitCalculator voucherSplitCalculator,
            @Nullable NostrQueryClient nostrQueryClient) {
        this.voucherSplitCalculator = Objects.requireNonNull(voucherSplitCalculator, "voucherSplitCalculator");
        this.nostrQueryClient = nostrQueryClient;
    }

    /**
     * Executes a voucher {@code /split} — delegates to {@link VoucherSplitCalculator}.
     *
     * @param request the split request DTO
     * @return the split result DTO
     */
    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request) {
        Objects.requireNonNull(request, "request");
        // These checks run before the calculator is called. The null test on sendFaceValue comes
        // before the comparison so that unboxing a null Long cannot throw; zero, negative and null
        // values all become InvalidTokenException.
        if (request.token() == null || request.token().isBlank()) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher split failed. Reason: token is blank. Suggestion: provide a valid voucher token.");
        }
        if (request.sendFaceValue() == null || request.sendFaceValue() <= 0L) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher split failed. Reason: sendFaceValue must be positive."
                            + " Suggestion: retry with a value greater than zero.");
        }

        VoucherSplitCalculator.SplitResult result;
        try {
            result = voucherSplitCalculator.applySplit(
                    request.token(),
                    request.sendFaceValue(),
                    request.roundingMode(),
                    request.memo(),
                    request.isSwapAllowed(),
                    request.sendId());
        } catch (WalletPort.WalletOperationException ex) {
            throw ex;
        } catch (MintSwapService.SwapRejectedException ex) {
            // Swap rejections are logged at warn and rethrown unchanged, so callers can still tell
            // them apart from general failures.
            LOGGER.warn("voucher_split_execute_swap_rejected send_face_value={} error={}",
                    request.sendFaceValue(), ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            // Any other failure is logged with its stack trace and converted to
            // WalletOperationException, carrying only the original message text.
            LOGGER.error("voucher_split_execute_failed send_face_value={} error={}",
                    request.sendFaceValue(), ex.getMessage(), ex);
            throw new WalletPort.WalletOperationException(
                    "Voucher split failed. Reason: " + ex.getMessage()
                            + ". Suggestion: verify the token is valid and the mint is reachable.");
        }

        LOGGER.info("voucher_split_execute backing_strategy={} send_face_value={}"
                        + " rounding_mode={} swap_performed={} swap_fee={} result=success",
                result.backingStrategy(),
                result.sendFaceValue(),
                result.roundingModeUsed(),
                result.swapPerformed(),
                result.swapFeePaid());

        // Raw values are copied straight from the calculator result. Only the two display strings
        // are computed here, by formatFaceValue, from the result's unit and decimals.
        return VoucherSplitResponse.builder()
                .sendToken(result.sendToken())
                .keepToken(result.keepToken())
                .sendFaceValue(result.sendFaceValue())
                .keepFaceValue(result.keepFaceValue())
                .sendTokenAmount(result.sendTokenAmount())
                .keepTokenAmount(result.keepTokenAmount())
                .sendDisplayFaceValue(formatFaceValue(result.sendFaceValue(), result.faceUnit(), result.faceDecimals()))
                .keepDisplayFaceValue(formatFaceValue(result.keepFaceValue(), result.faceUnit(), result.faceDecimals()))
                .backingStrategy(result.backingStrategy())
                .roundingModeUsed(result.roundingModeUsed())
                .roundingApplied(result.roundingApplied())
                .swapPerformed(result.swapPerformed())
                .swapFee(result.swapFeePaid())
                .isFullSend(result.isFullSend())
                .issuerId(result.issuerId())
                .faceUnit(result.faceUnit())
                .faceDecimals(result.faceDecimals())
                .sentVoucherId(result.sentVoucherId())
                .build();
    }

    /**
     * Inspects a voucher token and extracts metadata for display.
     *
     * <p>Never prints the raw token or any blinded signature B_.</p>
     *
     * @param token the Cashu voucher token (V4 format)
     * @return map with voucher fields
     */
    public java.util.Map<String, Object> inspect(String token) {
        if (token == null || token.isBlank()) {
            throw new WalletPort.InvalidTokenException("token is required");
        }

        TokenV4 parsed;
        try {
            // Any parse failure is mapped to InvalidTokenException with the parser's message, so
            // malformed input is reported as a bad token rather than a server error.
            parsed = TokenV4.deserialize(token);
        } catch (Exception ex) {
            throw new WalletPort.InvalidTokenException(
                    "token is not a valid Cashu v4 token: " + ex.getMessage());
        }

        SignedVoucher voucher;
        try {
            voucher = voucherSplitCalculator.inspect(parsed);
        } catch (WalletPort.WalletOperationException ex) {
            // Wallet errors from the calculator pass through; anything else means the voucher data
            // could not be read and is reported as an invalid token.
            throw ex;
        } catch (Exception ex) {
            LOGGER.warn("voucher_inspect_extract_failed error={}", ex.getMessage());
            throw new WalletPort.InvalidTokenException(
                    "could not extract voucher metadata from token: " + ex.getMessage());
        }
        if (voucher == null) {
            throw new WalletPort.InvalidTokenException("token contains no voucher metadata");
        }

        // A LinkedHashMap keeps keys in insertion order, so the output fields appear in the order
        // they are added below.
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        putIfPresent(out, "issuer_id", voucher.getIssuerId());
        putIfPresent(out, "voucher_id",
                voucher.getVoucherId() != null ? voucher.getVoucherId().toString() : null);
        // Throws for a token with no proofs, a bad amount or a zero total, so derivation always
        // gets a positive amount.
        long tokenAmount = sumProofAmounts(parsed);
        long originalFaceValue = voucher.getFaceValue();
        double issuanceRatio = voucher.getIssuanceRatio();
        long currentFaceValue;
        try {
            // Any runtime error is logged with details, but the caller only gets a generic
            // message.
            currentFaceValue = VoucherValueCalculator.currentFaceValue(tokenAmount, issuanceRatio);
        } catch (RuntimeException ex) {
            LOGGER.warn("voucher_inspect_derive_failed token_amount={} issuance_ratio={} error_type={} error={}",
                    tokenAmount, issuanceRatio, ex.getClass().getSimpleName(), ex.getMessage(), ex);
            throw new WalletPort.InvalidTokenException("could not derive current voucher value");
        }
        // The cap applies only when the voucher states a positive original face value; otherwise
        // it is skipped and original_face_value is left out.
        if (originalFaceValue > 0L && currentFaceValue > originalFaceValue) {
            throw new WalletPort.InvalidTokenException(
                    "derived voucher value exceeds original face value: current="
                            + currentFaceValue + " original=" + originalFaceValue);
        }
        out.put("face_value", currentFaceValue);
        if (originalFaceValue > 0L) {
            out.put("original_face_value", originalFaceValue);
        }
        out.put("face_value_source", "derived_current");
        out.put("token_amount", tokenAmount);
        out.put("issuance_ratio", issuanceRatio);
        putIfPresent(out, "face_unit", voucher.getUnit());
        // Face decimals, backing strategy and memo are read by reflection. If the voucher class
        // lacks the getter, tryInvoke returns null and the field is omitted.
        Object faceDecimals = tryInvoke(voucher, "getFaceDecimals");
        if (faceDecimals != null) {
            out.put("face_decimals", faceDecimals);
        }
        // String.valueOf turns a null result into the text "null", which putIfPresent then filters
        // out.
        putIfPresent(out, "backing_strategy", String.valueOf(tryInvoke(voucher, "getBackingStrategy")));
        putIfPresent(out, "memo", String.valueOf(tryInvoke(voucher, "getMemo")));
        Long expiresAtSeconds = voucher.getExpiresAt();
        if (expiresAtSeconds != null) {
            // expiresAt is read as epoch seconds and written as ISO-8601 UTC text by
            // Instant.toString.
            out.put("expires_at", java.time.Instant.ofEpochSecond(expiresAtSeconds).toString());
            out.put("expiry_verification", "verified-with-expiry");
        } else {
            out.put("expiry_verification", "verified-no-expiry");
        }
        // Runs last and never throws, so a failed profile lookup cannot fail the whole inspection.
        addMerchantMetadata(out, voucher.getIssuerId());
        return out;
    }

    /**
     * Adds nothing if the issuer is blank, no client exists, the profile is empty, or both
     * candidate names are blank. merchant_name prefers a non-blank displayName over name, and
     * display_name comes from nip05. For example, displayName " " with name "shop" gives
     * merchant_name "shop". Lookup exceptions are logged at debug and swallowed.
     */
    private void addMerchantMetadata(java.util.Map<String, Object> out, String issuerId) {
        if (issuerId == null || issuerId.isBlank() || nostrQueryClient == null) {
            return;
        }
        try {
            java.util.Optional<NostrProfileDto> profile =
                    nostrQueryClient.getProfile(issuerId, false);
            if (profile.isEmpty()) {
                return;
            }
            NostrProfileDto p = profile.get();
            String merchantName = p.displayName() != null && !p.displayName().isBlank()
                    ? p.displayName() : p.name();
            String displayName = p.nip05();
            if ((merchantName == null || merchantName.isBlank())
                    && (displayName == null || displayName.isBlank())) {
                return;
            }
            java.util.Map<String, Object> meta = new java.util.LinkedHashMap<>();
            meta.put("merchant_id", issuerId);
            if (merchantName != null && !merchantName.isBlank()) {
                meta.put("merchant_name", merchantName);
            }
            if (displayName != null && !displayName.isBlank()) {
                meta.put("display_name", displayName);
            }
            out.put("merchant_metadata", meta);
        } catch (Exception ex) {
            LOGGER.debug("voucher_inspect_merchant_lookup_failed issuer={} error={}", issuerId, ex.getMessage());
        }
    }

    /**
     * Skips null, blank values, and any value whose string form is exactly "null", so a literal
     * memo of "null" is omitted too.
     */
    private static void putIfPresent(java.util.Map<String, Object> out, String key, Object value) {
        if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isBlank()) {
            return;
        }
        out.put(key, value);
    }

    /**
     * Calls a public no-argument method by name. A missing method, an access failure or an
     * exception thrown inside the method (all ReflectiveOperationException) yields null.
     */
    private static Object tryInvoke(Object target, String methodName) {
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Sums Integer amounts into a long, across every proof of every token entry. Entries with null
     * proofs are skipped, but a null or negative amount fails the whole token. Math.addExact turns
     * long overflow into InvalidTokenException. For example, amounts 1, 2 and 4 give 7, while only
     * zero-amount proofs, or entries with no proofs at all, throw.
     */
    private static long sumProofAmounts(TokenV4 token) {
        if (token.getTokenDataList() == null || token.getTokenDataList().isEmpty()) {
            throw new WalletPort.InvalidTokenException("token contains no proofs");
        }
        long total = 0L;
        int proofCount = 0;
        for (xyz.lanlevio.cashu.common.TokenV4.TokenData data : token.getTokenDataList()) {
            if (data.getProofs() == null) {
                continue;
            }
            for (xyz.lanlevio.cashu.common.TokenV4.TokenData.TokenProof proof : data.getProofs()) {
                proofCount++;
                Integer amount = proof.getAmount();
                if (amount == null || amount < 0) {
                    throw new WalletPort.InvalidTokenException("token contains an invalid proof amount");
                }
                try {
                    total = Math.addExact(total, amount.longValue());
                } catch (ArithmeticException ex) {
                    throw new WalletPort.InvalidTokenException("token proof amount overflow");
                }
            }
        }
        if (proofCount == 0 || total <= 0L) {
            throw new WalletPort.InvalidTokenException("token contains no positive-value proofs");
        }
        return total;
    }

    private String formatFaceValue(long faceValue, String faceUnit, int faceDecimals) {
        // With zero decimals the raw value and unit are joined with a space, for example 500 and
        // "sat" give "500 sat".
        if (faceDecimals == 0) {
            return faceValue + " " + faceUnit;
        }
        // Scales by the decimals and always prints two fractional digits. For example, 1234 "eur"
        // with 2 decimals gives "€12.34", and 125 with 1 decimal gives "12.50" after the symbol.
        // The unit match uses upper case, the default locale applies to both toUpperCase and the
        // decimal separator, and other units are prefixed as the unit plus a space.
        double value = faceValue / Math.pow(10.0, faceDecimals);
        String symbol = switch (faceUnit.toUpperCase()) {
            case "EUR" -> "€";
            case "USD" -> "$";
            case "GBP" -> "£";
            default -> faceUnit + " ";
        };
        return String.format("%s%.2f", symbol, value);
    }
}
