// Stand-in for the wallet library (xyz.lanlevio.wallet.core.state): see the README's stubs section.
package xyz.lanlevio.wallet.core.state;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;

/**
 * A voucher as the wallet keeps it; round-trips through Jackson JSON. {@code expiresAt} is in
 * epoch seconds; {@code status} is {@code issued}, {@code redeemed} or {@code revoked}.
 */
public record StoredVoucher(
        String voucherId,
        String issuerId,
        String unit,
        long faceValue,
        Integer faceDecimals,
        Long expiresAt,
        String memo,
        BackingStrategy backingStrategy,
        Double issuanceRatio,
        Map<String, Object> merchantMetadata,
        String issuerSignature,
        String issuerPublicKey,
        Instant issuedAt,
        String status,
        String token,
        Long tokenAmount,
        Long originalFaceValue,
        List<Map<String, Object>> parentContributions,
        String parentVoucherId) {

    public boolean hasParentContributions() {
        return parentContributions != null && !parentContributions.isEmpty();
    }

    public StoredVoucher withStatus(String newStatus) {
        return new StoredVoucher(voucherId, issuerId, unit, faceValue, faceDecimals, expiresAt, memo, backingStrategy,
                issuanceRatio, merchantMetadata, issuerSignature, issuerPublicKey, issuedAt, newStatus, token,
                tokenAmount, originalFaceValue, parentContributions, parentVoucherId);
    }

    public StoredVoucher withToken(String newToken) {
        return new StoredVoucher(voucherId, issuerId, unit, faceValue, faceDecimals, expiresAt, memo, backingStrategy,
                issuanceRatio, merchantMetadata, issuerSignature, issuerPublicKey, issuedAt, status, newToken,
                tokenAmount, originalFaceValue, parentContributions, parentVoucherId);
    }
}
