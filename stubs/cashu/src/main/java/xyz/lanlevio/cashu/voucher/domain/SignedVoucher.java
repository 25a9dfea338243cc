// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import lombok.Getter;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;

/**
 * Voucher terms with the issuer's BIP-340 signature over {@link #message(VoucherSecret)}.
 */
@Getter
public class SignedVoucher {

    private final VoucherSecret secret;
    private final byte[] issuerSignature;
    private final String issuerPublicKey;

    public SignedVoucher(VoucherSecret secret, byte[] issuerSignature, String issuerPublicKey) {
        this.secret = secret;
        this.issuerSignature = issuerSignature;
        this.issuerPublicKey = issuerPublicKey;
    }

    /**
     * SHA-256 of the JSON array of the terms, normalised as the CBOR codecs read them back:
     * a missing face value is 0, a non-positive expiry none, blank memo and nonce none, the
     * backing strategy upper-cased (MINIMAL when missing).
     */
    public static byte[] message(VoucherSecret s) {
        String strategy = blank(s.getBackingStrategy()) ? "MINIMAL" : s.getBackingStrategy().toUpperCase(Locale.ROOT);
        Long expiresAt = s.getExpiresAt() != null && s.getExpiresAt() > 0 ? s.getExpiresAt() : null;
        try {
            return Bip340.sha256(JsonUtils.JSON_MAPPER.writeValueAsString(Arrays.asList(
                    "cashu-voucher/v1",
                    s.getVoucherId() == null ? null : s.getVoucherId().toString(),
                    s.getIssuerId(),
                    s.getUnit(),
                    s.getFaceValue() == null ? 0L : s.getFaceValue(),
                    expiresAt,
                    blank(s.getMemo()) ? null : s.getMemo(),
                    strategy,
                    s.getIssuanceRatio(),
                    s.getFaceDecimals(),
                    s.getMerchantMetadata(),
                    s.getIssuanceWarrant(),
                    blank(s.getNonce()) ? null : s.getNonce())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    public boolean verify() {
        return issuerSignature != null && issuerPublicKey != null
                && Bip340.verify(message(secret), issuerPublicKey, Hex.toHexString(issuerSignature));
    }

    /** True when an expiry (epoch seconds) is set and has passed. */
    public boolean isExpired() {
        Long expiresAt = secret.getExpiresAt();
        return expiresAt != null && expiresAt > 0 && expiresAt <= Instant.now().getEpochSecond();
    }

    public String getIssuerId() {
        return secret.getIssuerId();
    }

    public UUID getVoucherId() {
        return secret.getVoucherId();
    }

    public long getFaceValue() {
        return secret.getFaceValue() == null ? 0L : secret.getFaceValue();
    }

    public double getIssuanceRatio() {
        return secret.getIssuanceRatio();
    }

    public String getUnit() {
        return secret.getUnit();
    }

    public Long getExpiresAt() {
        return secret.getExpiresAt();
    }

    public int getFaceDecimals() {
        return secret.getFaceDecimals();
    }

    public String getBackingStrategy() {
        return secret.getBackingStrategy();
    }

    public String getMemo() {
        return secret.getMemo();
    }
}
