/*
 * Converts a SignedVoucher to and from a CBOR map with string keys, the payload carried by
 * P2PK-encumbered proofs. serialize flattens the voucher's secret fields, the hex-encoded
 * signature and the issuer public key into an ordered map and encodes it. deserialize decodes that
 * map, checks required fields, fills defaults for optional ones and rebuilds the VoucherSecret and
 * SignedVoucher. Both methods use one shared CBOR mapper and wrap any failure inside their try
 * block in an IllegalArgumentException.
 */
package xyz.lanlevio.gateway.core.voucher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.gateway.api.validation.NumberValidation;

/**
 * Utility for converting between {@link SignedVoucher} instances and their CBOR representation.
 * The serialized form is used as the payload for P2PK-encumbered Cashu proofs per Nut-18.
 */
public class SignedVoucherCodec {

    /**
     * Created once per codec and used by both serialize and deserialize.
     */
    private final ObjectMapper cborMapper;

    public SignedVoucherCodec() {
        this.cborMapper = new ObjectMapper(new CBORFactory());
    }

    /**
     * Serializes a voucher to CBOR bytes for embedding in proofs.
     *
     * @param voucher the voucher to serialize
     * @return compact CBOR representation of the voucher
     * @throws IllegalArgumentException if serialization fails
     */
    public byte[] serialize(SignedVoucher voucher) {
        Objects.requireNonNull(voucher, "voucher");
        try {
            VoucherSecret secret = voucher.getSecret();
            // A LinkedHashMap keeps insertion order, so the CBOR map keys are written in the order
            // they are put below.
            Map<String, Object> payload = new LinkedHashMap<>();
            // Stored as the UUID's string form; deserialize parses it back with UUID.fromString,
            // so a malformed string fails on read.
            payload.put("voucherId", secret.getVoucherId().toString());
            payload.put("issuerId", secret.getIssuerId());
            payload.put("unit", secret.getUnit());
            // A face value of 0 (variable value) is left out; the reader reads a missing key as 0.
            if (!Long.valueOf(0L).equals(secret.getFaceValue())) {
                payload.put("faceValue", secret.getFaceValue());
            }
            payload.put("expiresAt", secret.getExpiresAt());
            // memo and the following fields are put even when null; on read, a null or non-string
            // value counts as absent.
            payload.put("memo", secret.getMemo());
            payload.put("backingStrategy", secret.getBackingStrategy());
            payload.put("issuanceRatio", secret.getIssuanceRatio());
            payload.put("faceDecimals", secret.getFaceDecimals());
            payload.put("merchantMetadata", secret.getMerchantMetadata());
            // The warrant key is omitted when null; on read, only a String value is accepted and
            // anything else becomes null.
            if (secret.getIssuanceWarrant() != null) {
                payload.put("issuanceWarrant", secret.getIssuanceWarrant());
            }
            payload.put("nonce", secret.getNonce());
            // Signature bytes travel as hex text; deserialize turns them back into bytes with
            // Hex.decode as its last step.
            payload.put("issuerSignature", Hex.toHexString(voucher.getIssuerSignature()));
            payload.put("issuerPublicKey", voucher.getIssuerPublicKey());

            return cborMapper.writeValueAsBytes(payload);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to serialize signed voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Deserializes a voucher from CBOR bytes.
     *
     * @param bytes the CBOR bytes from a proof payload
     * @return the deserialized SignedVoucher
     * @throws IllegalArgumentException if deserialization fails
     */
    public SignedVoucher deserialize(byte[] bytes) {
        // A null array throws NullPointerException here, before the try, so it is not wrapped as
        // IllegalArgumentException.
        Objects.requireNonNull(bytes, "bytes");
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = cborMapper.readValue(bytes, Map.class);

            String voucherIdStr = requireString(payload, "voucherId");
            String issuerId = requireString(payload, "issuerId");
            String unit = requireString(payload, "unit");
            Long faceValueOpt = readOptionalPositiveLong(payload, "faceValue"); // nullable for variable-value vouchers
            // An absent faceValue yields 0, but a present 0 or negative value throws, so 0 only
            // arises from the key being left out.
            long faceValue = faceValueOpt != null ? faceValueOpt : 0;
            Long expiresAt = readOptionalPositiveLong(payload, "expiresAt");
            String memo = readOptionalString(payload, "memo");
            String strategyName = readOptionalString(payload, "backingStrategy");
            // A missing or blank strategy falls back to MINIMAL; case is normalised with
            // Locale.ROOT, e.g. "proportional" becomes "PROPORTIONAL", and an unknown name makes
            // valueOf throw.
            if (strategyName == null || strategyName.isBlank()) {
                strategyName = BackingStrategy.MINIMAL.name();
            }
            strategyName = BackingStrategy.valueOf(strategyName.toUpperCase(Locale.ROOT)).name();
            Double issuanceRatioOpt = readOptionalDoubleOrNull(payload, "issuanceRatio");
            // The ratio is resolved in this order: a numeric value is used; a present non-numeric
            // value is rejected; when the key is absent, a sat-like unit gets 1.0 (unit "SAT"
            // gives 1.0) and any other unit is rejected (unit "usd" throws).
            double issuanceRatio;
            if (issuanceRatioOpt != null) {
                issuanceRatio = issuanceRatioOpt;
            } else if (payload.containsKey("issuanceRatio")) {
                throw new IllegalArgumentException("issuanceRatio is present but not numeric (type: " +
                        payload.get("issuanceRatio").getClass().getSimpleName() + ")");
            } else if (isSatDenominated(unit)) {
                issuanceRatio = 1.0;
            } else {
                throw new IllegalArgumentException(
                    "issuanceRatio is required for non-SAT unit '" + unit + "'");
            }
            // Validate issuanceRatio — reject zero, negative, NaN, and Infinity
            NumberValidation.requirePositiveFinite(issuanceRatio, "issuanceRatio");
            // Absent or non-numeric faceDecimals gives 0; intValue truncates fractional values.
            int faceDecimals = readOptionalNonNegativeInt(payload, "faceDecimals", 0);
            // Unlike readOptionalString, these two keep blank strings and drop only non-string
            // values.
            String merchantMetadata = (payload.get("merchantMetadata") instanceof String s) ? s : null;
            String issuanceWarrant = (payload.get("issuanceWarrant") instanceof String s) ? s : null;
            String nonce = readOptionalString(payload, "nonce");
            String signatureHex = requireString(payload, "issuerSignature");
            String issuerPublicKey = requireString(payload, "issuerPublicKey");

            // The signature hex is also stored inside the secret, alongside the decoded bytes
            // passed to SignedVoucher.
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

            // Odd-length or non-hex input throws here, and the catch below wraps it.
            byte[] signature = Hex.decode(signatureHex);
            return new SignedVoucher(secret, signature, issuerPublicKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize signed voucher: " + e.getMessage(), e);
        }
    }

    /**
     * A missing, non-string or blank value all produce the same "is required" error.
     */
    private static String requireString(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof String stringValue && !stringValue.isBlank()) {
            return stringValue;
        }
        throw new IllegalArgumentException(field + " is required");
    }

    private static String readOptionalString(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof String stringValue && !stringValue.isBlank()) {
            return stringValue;
        }
        return null;
    }

    private static long requirePositiveLong(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            long parsed = number.longValue();
            if (parsed <= 0) {
                throw new IllegalArgumentException(field + " must be positive");
            }
            return parsed;
        }
        throw new IllegalArgumentException(field + " is required");
    }

    /**
     * A non-number or missing value returns null; longValue truncates before the sign check, so
     * 2.7 gives 2, while 0.5 becomes 0 and throws.
     */
    private static Long readOptionalPositiveLong(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            long parsed = number.longValue();
            if (parsed <= 0) {
                throw new IllegalArgumentException(field + " must be positive");
            }
            return parsed;
        }
        return null;
    }

    /**
     * A non-number or missing value returns the fallback; only negative numbers are rejected.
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

    /**
     * Returns null both for a missing key and for a non-numeric value; the caller tells these
     * apart with containsKey.
     */
    private static Double readOptionalDoubleOrNull(Map<String, Object> payload, String field) {
        Object value = payload.get(field);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return null;
    }

    private static boolean isSatDenominated(String unit) {
        if (unit == null) {
            return false;
        }
        // Trimming and lower-casing make the match tolerant, so " SATS " becomes "sats" and
        // matches; only these four units get the default ratio of 1.0.
        String normalized = unit.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("sat")
                || normalized.equals("sats")
                || normalized.equals("msat")
                || normalized.equals("btc");
    }
}
