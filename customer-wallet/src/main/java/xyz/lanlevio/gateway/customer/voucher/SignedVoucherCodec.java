/*
 * Turns a signed voucher into a compact CBOR map and reads it back. serialize flattens the voucher
 * secret's fields plus the hex signature and issuer key into one map. deserialize reads that map,
 * fills in defaults, checks each field, rebuilds the secret and decodes the signature. Every
 * failure in either direction comes out as an IllegalArgumentException that keeps the cause.
 * serializeLocked is separate: it emits UTF-8 text of the locked secret, not the CBOR map that
 * deserialize reads.
 */
package xyz.lanlevio.gateway.customer.voucher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedLockedVoucher;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.gateway.api.validation.NumberValidation;

/**
 * Codec for signed vouchers using CBOR.
 */
public class SignedVoucherCodec {

    /**
     * A single mapper is built once and shared by every call; a Jackson ObjectMapper can be reused
     * across threads once configured.
     */
    private final ObjectMapper cborMapper;

    /**
     * Create a codec using CBORFactory for compact binary encoding.
     */
    public SignedVoucherCodec() {
        this.cborMapper = new ObjectMapper(new CBORFactory());
    }

    /**
     * Serialize a signed voucher to bytes using CBOR.
     *
     * <p>The voucher's secret fields, the hex-encoded issuer signature and the
     * issuer public key are written as a single CBOR map.
     *
     * @param voucher the signed voucher to serialize
     * @return CBOR-encoded bytes
     * @throws NullPointerException if voucher is null
     * @throws IllegalArgumentException if serialization fails
     */
    public byte[] serialize(SignedVoucher voucher) {
        // The null check sits outside the try so a null voucher escapes as NullPointerException
        // rather than being wrapped below.
        Objects.requireNonNull(voucher, "voucher");

        try {
            VoucherSecret secret = voucher.getSecret();

            // Insertion order fixes the key order in the CBOR output, so equal field values give
            // the same byte layout.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("voucherId", secret.getVoucherId().toString());
            payload.put("issuerId", secret.getIssuerId());
            payload.put("unit", secret.getUnit());
            // A face value of 0 (variable value) is left out; the reader reads a missing key as 0.
            if (!Long.valueOf(0L).equals(secret.getFaceValue())) {
                // Leaving the key out keeps the round trip working, because on read a present
                // value of 0 is rejected by readOptionalPositiveLong.
                payload.put("faceValue", secret.getFaceValue());
            }
            payload.put("expiresAt", secret.getExpiresAt());
            payload.put("memo", secret.getMemo());
            payload.put("backingStrategy", secret.getBackingStrategy());
            payload.put("issuanceRatio", secret.getIssuanceRatio());
            payload.put("faceDecimals", secret.getFaceDecimals());
            payload.put("merchantMetadata", secret.getMerchantMetadata());
            if (secret.getIssuanceWarrant() != null) {
                payload.put("issuanceWarrant", secret.getIssuanceWarrant());
            }
            payload.put("nonce", secret.getNonce());
            // Bouncy Castle writes lower-case hex, which deserialize turns back into bytes with
            // Hex.decode.
            payload.put("issuerSignature", Hex.toHexString(voucher.getIssuerSignature()));
            payload.put("issuerPublicKey", voucher.getIssuerPublicKey());

            // Serialize to CBOR
            return cborMapper.writeValueAsBytes(payload);

        } catch (Exception e) {
            throw new IllegalArgumentException(
                "Failed to serialize signed voucher: " + e.getMessage(), e
            );
        }
    }

    /**
     * Serialize a signed locked voucher as the UTF-8 bytes of its secret's string form.
     */
    public byte[] serializeLocked(SignedLockedVoucher voucher) {
        Objects.requireNonNull(voucher, "voucher");
        return voucher.getSecret().toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deserialize bytes back into a signed voucher using CBOR.
     *
     * @param bytes the CBOR-encoded serialized form
     * @return the deserialized SignedVoucher
     * @throws NullPointerException if bytes is null
     * @throws IllegalArgumentException if deserialization fails
     */
    public SignedVoucher deserialize(byte[] bytes) {
        // As in serialize, a null input is reported directly and is not wrapped as
        // IllegalArgumentException.
        Objects.requireNonNull(bytes, "bytes");

        try {
            // Deserialize from CBOR
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = cborMapper.readValue(bytes, Map.class);

            String voucherIdStr = requireString(payload, "voucherId");
            String issuerId = requireString(payload, "issuerId");
            String unit = requireString(payload, "unit");
            // Absent gives null and then 0; 500 gives 500; a stored 0 or -5 throws "faceValue must
            // be positive".
            Long faceValueOpt = readOptionalPositiveLong(payload, "faceValue");
            long faceValue = faceValueOpt != null ? faceValueOpt : 0L;
            // A key that serialize wrote with no value reads as a non-Number, so expiresAt stays
            // null rather than failing.
            Long expiresAt = readOptionalPositiveLong(payload, "expiresAt");
            String memo = readOptionalString(payload, "memo");
            String strategyName = readOptionalString(payload, "backingStrategy");
            // A missing or blank strategy falls back to MINIMAL.
            if (strategyName == null || strategyName.isBlank()) {
                strategyName = BackingStrategy.MINIMAL.name();
            }
            // Case is folded before the enum lookup, so "minimal" becomes "MINIMAL"; a name
            // matching no constant throws and is wrapped below.
            strategyName = BackingStrategy.valueOf(strategyName.toUpperCase(Locale.ROOT)).name();
            // An absent ratio becomes 1.0 and then has to pass the positive-finite check.
            double issuanceRatio = readOptionalDouble(payload, "issuanceRatio", 1.0);
            NumberValidation.requirePositiveFinite(issuanceRatio, "issuanceRatio");
            // An absent value gives 0; a stored -1 throws "faceDecimals must be non-negative".
            int faceDecimals = readOptionalNonNegativeInt(payload, "faceDecimals", 0);
            // Unlike requireString, a non-string value here is dropped to null without an error.
            String merchantMetadata = payload.get("merchantMetadata") instanceof String metaStr ? metaStr : null;
            String issuanceWarrant = payload.get("issuanceWarrant") instanceof String warrantStr ? warrantStr : null;

            String nonce = readOptionalString(payload, "nonce");
            String signatureHex = requireString(payload, "issuerSignature");
            String issuerPublicKey = requireString(payload, "issuerPublicKey");

            // Reconstruct VoucherSecret from the payload fields
            VoucherSecret secret = VoucherSecret.builder()
                .voucherId(UUID.fromString(voucherIdStr))
                .issuerId(issuerId)
                .unit(unit)
                .faceValue(faceValue)
                .expiresAt(expiresAt)
                .memo(memo)
                .backingStrategy(strategyName)
                .issuanceRatio(issuanceRatio)
                .faceDecimals(faceDecimals)
                .merchantMetadata(merchantMetadata)
                .issuanceWarrant(issuanceWarrant)
                .nonce(nonce)
                .issuerSignature(signatureHex)
                .issuerPublicKey(issuerPublicKey)
                .build();
            // The signature is decoded only after the secret is built; bad hex throws and is
            // wrapped, the same as a bad UUID or a missing field.
            byte[] signature = Hex.decode(signatureHex);

            return new SignedVoucher(secret, signature, issuerPublicKey);

        } catch (Exception e) {
            // Every parse, lookup and validation failure above reaches callers as this single
            // exception type, with the first cause's message appended.
            throw new IllegalArgumentException(
                "Failed to deserialize signed voucher: " + e.getMessage(), e
            );
        }
    }

    /**
     * A blank string counts as missing, so "   " fails with "<field> is required".
     */
    private static String requireString(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalArgumentException(field + " is required");
    }

    /**
     * Blank and non-string values both give null, so callers cannot tell an empty memo from an
     * absent one.
     */
    private static String readOptionalString(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        return null;
    }

    /**
     * An absent or non-numeric value throws "is required", and a value of zero or less throws
     * "must be positive".
     */
    private static long requirePositiveLong(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            long parsed = number.longValue();
            if (parsed <= 0L) {
                throw new IllegalArgumentException(field + " must be positive");
            }
            return parsed;
        }
        throw new IllegalArgumentException(field + " is required");
    }

    private static Long readOptionalPositiveLong(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            // longValue drops any fraction, so 2.9 becomes 2 and 0.5 becomes 0, which is then
            // rejected.
            long parsed = number.longValue();
            if (parsed <= 0L) {
                throw new IllegalArgumentException(field + " must be positive");
            }
            return parsed;
        }
        return null;
    }

    /**
     * intValue truncates the same way; the fallback is used only when the key is absent or not a
     * number.
     */
    private static int readOptionalNonNegativeInt(Map<String, Object> payload, String field, int fallback) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            int parsed = number.intValue();
            if (parsed < 0) {
                throw new IllegalArgumentException(field + " must be non-negative");
            }
            return parsed;
        }
        return fallback;
    }

    private static double readOptionalDouble(Map<String, Object> payload, String field, double fallback) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            // No range check happens here; the caller decides which values are valid.
            return number.doubleValue();
        }
        return fallback;
    }

}
