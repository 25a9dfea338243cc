// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.nut18): see the README's stubs section.
package xyz.lanlevio.cashu.common.nut18;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;

/**
 * The terms of a voucher (kind VOUCHER). {@link #getTags()} gives them as NUT-10 tags
 * ({@code issuer}, {@code unit}, {@code face_value}, {@code face_decimals}, {@code backing_strategy},
 * {@code issuance_ratio}, {@code memo}, {@code expires_at}, {@code merchant_metadata},
 * {@code issuance_warrant}), string-valued, absent fields left out.
 */
@Getter
@Setter
public class VoucherSecret extends WellKnownSecret {

    private UUID voucherId;
    private String issuerId;
    private String unit;
    private Long faceValue = 0L;
    /** Epoch seconds; null for no expiry. */
    private Long expiresAt;
    private String memo;
    private String backingStrategy = "MINIMAL";
    private double issuanceRatio = 1.0;
    private int faceDecimals;
    private String merchantMetadata;
    private String issuanceWarrant;
    private String issuerSignature;
    private String issuerPublicKey;

    public VoucherSecret() {
        setKind(Kind.VOUCHER);
    }

    @Builder
    public VoucherSecret(UUID voucherId, String issuerId, String unit, Long faceValue, Long expiresAt,
                         String memo, String backingStrategy, double issuanceRatio, int faceDecimals,
                         String merchantMetadata, String issuanceWarrant, String nonce,
                         String issuerSignature, String issuerPublicKey) {
        this();
        this.voucherId = voucherId;
        this.issuerId = issuerId;
        this.unit = unit;
        this.faceValue = faceValue;
        this.expiresAt = expiresAt;
        this.memo = memo;
        this.backingStrategy = backingStrategy;
        this.issuanceRatio = issuanceRatio;
        this.faceDecimals = faceDecimals;
        this.merchantMetadata = merchantMetadata;
        this.issuanceWarrant = issuanceWarrant;
        setNonce(nonce);
        this.issuerSignature = issuerSignature;
        this.issuerPublicKey = issuerPublicKey;
    }

    @Override
    public List<Tag> getTags() {
        List<Tag> tags = new ArrayList<>();
        add(tags, "issuer", issuerId);
        add(tags, "unit", unit);
        add(tags, "face_value", faceValue);
        add(tags, "face_decimals", faceDecimals);
        add(tags, "backing_strategy", backingStrategy);
        add(tags, "issuance_ratio", issuanceRatio);
        add(tags, "memo", memo);
        add(tags, "expires_at", expiresAt);
        add(tags, "merchant_metadata", merchantMetadata);
        add(tags, "issuance_warrant", issuanceWarrant);
        return tags;
    }

    private static void add(List<Tag> tags, String key, Object value) {
        if (value != null) {
            tags.add(new Tag(key, new ArrayList<>(List.of(String.valueOf(value)))));
        }
    }
}
