/*
 * Turns a signed voucher into CBOR bytes and back. It flattens the voucher's secret fields, hex
 * signature and public key into a string-keyed map. Both methods must use the same key names. Each
 * method wraps any failure inside its try block in an IllegalArgumentException that keeps the
 * cause.
 */
package xyz.lanlevio.gateway.rest.voucher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;

/**
 * Utility to serialize/deserialize SignedVoucher to CBOR bytes.
 */
public class SignedVoucherCodec {

    /**
     * One CBOR-backed mapper serves both directions and only ever writes or reads plain maps,
     * never the voucher classes themselves.
     */
    private final ObjectMapper cborMapper = new ObjectMapper(new CBORFactory());

    /**
     * Serializes a SignedVoucher to bytes.
     *
     * @param voucher The signed voucher
     * @return Serialized bytes
     * @throws IllegalArgumentException if serialization fails
     */
    public byte[] serialize(SignedVoucher voucher) {
        // The null check sits before the try, so a null voucher throws NullPointerException rather
        // than the wrapped IllegalArgumentException.
        Objects.requireNonNull(voucher, "voucher");

        try {
            VoucherSecret secret = voucher.getSecret();

            // Serialize to a simple map structure
            Map<String, Object> dto = new LinkedHashMap<>();
            // The UUID is stored as text, and deserialize rebuilds it with UUID.fromString; a null
            // voucher id fails here and is rewrapped.
            dto.put("voucherId", secret.getVoucherId().toString());
            dto.put("issuerId", secret.getIssuerId());
            dto.put("unit", secret.getUnit());
            dto.put("faceValue", secret.getFaceValue());
            dto.put("expiresAt", secret.getExpiresAt());
            dto.put("memo", secret.getMemo());
            dto.put("backingStrategy", secret.getBackingStrategy());
            dto.put("issuanceRatio", secret.getIssuanceRatio());
            dto.put("faceDecimals", secret.getFaceDecimals());
            dto.put("merchantMetadata", secret.getMerchantMetadata());
            dto.put("nonce", secret.getNonce());
            // Signature bytes are stored as hex text, and Hex.decode reverses this on read.
            dto.put("issuerSignature", Hex.toHexString(voucher.getIssuerSignature()));
            dto.put("issuerPublicKey", voucher.getIssuerPublicKey());

            // Because the map is a LinkedHashMap, CBOR keys are written in the insertion order
            // above.
            return cborMapper.writeValueAsBytes(dto);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to serialize signed voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Deserializes bytes to a SignedVoucher.
     *
     * @param bytes Serialized bytes
     * @return The signed voucher
     * @throws IllegalArgumentException if deserialization fails
     */
    @SuppressWarnings("unchecked")
    public SignedVoucher deserialize(byte[] bytes) {
        // As in serialize, null input fails before the try and is not rewrapped.
        Objects.requireNonNull(bytes, "bytes");

        try {
            // Deserialize directly to a plain Map
            Map<String, Object> dto = cborMapper.readValue(bytes, Map.class);

            // Extract fields with proper type casting
            String voucherIdStr = (String) dto.get("voucherId");
            String issuerId = (String) dto.get("issuerId");
            String unit = (String) dto.get("unit");
            // CBOR numbers may come back as a narrower or different Number type, so fields are
            // read as Number and converted below; a missing faceValue, issuanceRatio or
            // faceDecimals throws on conversion.
            Number faceValueNum = (Number) dto.get("faceValue");
            Long expiresAt = dto.get("expiresAt") != null ? ((Number) dto.get("expiresAt")).longValue() : null;
            String memo = (String) dto.get("memo");
            String strategyName = (String) dto.get("backingStrategy");
            Number issuanceRatioNum = (Number) dto.get("issuanceRatio");
            Number faceDecimalsNum = (Number) dto.get("faceDecimals");
            // Only string metadata is kept; any other type becomes null
            String merchantMetadata = dto.get("merchantMetadata") instanceof String s ? s : null;
            String nonce = (String) dto.get("nonce");
            String signatureHex = (String) dto.get("issuerSignature");
            String issuerPublicKey = (String) dto.get("issuerPublicKey");

            // The hex signature text also goes into the secret as issuerSignature, alongside the
            // public key.
            VoucherSecret secret = VoucherSecret.builder()
                    .voucherId(UUID.fromString(voucherIdStr))
                    .issuerId(issuerId)
                    .unit(unit)
                    .faceValue(faceValueNum.longValue())
                    .expiresAt(expiresAt)
                    .memo(memo)
                    .backingStrategy(strategyName)
                    .issuanceRatio(issuanceRatioNum.doubleValue())
                    .faceDecimals(faceDecimalsNum.intValue())
                    .merchantMetadata(merchantMetadata)
                    .nonce(nonce)
                    .issuerSignature(signatureHex)
                    .issuerPublicKey(issuerPublicKey)
                    .build();

            byte[] signature = Hex.decode(signatureHex);
            return new SignedVoucher(secret, signature, issuerPublicKey);
        } catch (Exception e) {
            // Every failure, including a ClassCastException from a mistyped field, surfaces as
            // IllegalArgumentException; VoucherConsolidationCalculator catches exactly that type
            // to skip proofs that are not vouchers.
            throw new IllegalArgumentException("Failed to deserialize signed voucher: " + e.getMessage(), e);
        }
    }
}
