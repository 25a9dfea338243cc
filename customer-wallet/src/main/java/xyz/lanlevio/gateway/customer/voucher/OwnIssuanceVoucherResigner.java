/*
 * Re-signs a voucher secret with this wallet's identity key, but only when the secret is a signed
 * P2PK-locked voucher that OurIssuance.covers for that key. Blank input, other secret types,
 * unsigned vouchers and vouchers of another issuer come back unchanged. A runtime failure while
 * parsing or signing is logged and also returns the input unchanged, so a failed re-sign never
 * throws to the caller.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.voucher.domain.SignedLockedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherMetadata;
import xyz.lanlevio.wallet.core.VoucherResigner;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

public final class OwnIssuanceVoucherResigner implements VoucherResigner {

    private static final Logger LOGGER = LoggerFactory.getLogger(OwnIssuanceVoucherResigner.class);

    private final IdentityKeyService identityKeyService;

    public OwnIssuanceVoucherResigner(final IdentityKeyService identityKeyService) {
        this.identityKeyService = identityKeyService;
    }

    @Override
    public String resign(final String secretJson) {
        if (secretJson == null || secretJson.isBlank()) {
            return secretJson;
        }
        try {
            final Secret parsed = SecretUtil.toSecret(secretJson);
            if (!(parsed instanceof P2PKVoucherSecret locked)) {
                return secretJson;
            }
            if (!VoucherMetadata.isSigned(locked)) {
                return secretJson;
            }
            // The identity key is loaded, or created, only after the cheap parse and
            // signature-presence checks have passed.
            final IdentityKey ours = this.identityKeyService.loadOrCreate();
            final String issuer = VoucherMetadata.issuerPublicKey(locked);
            if (!OurIssuance.covers(locked, ours)) {
                LOGGER.info("voucher_resign_declined reason=not_our_issuance issuer_preview={}",
                        issuer == null ? "null" : issuer.substring(0, Math.min(12, issuer.length())));
                return secretJson;
            }
            // createSigned takes the private key as hex plus the public key hex; the new secret's
            // string form replaces the input.
            final String resigned = SignedLockedVoucher
                    .createSigned(locked, HexFormat.of().formatHex(ours.privateKeyEncoded()),
                            ours.publicKeyHex())
                    .getSecret().toString();
            LOGGER.info("voucher_resigned voucher_id={}", VoucherMetadata.voucherId(locked));
            return resigned;
        } catch (final RuntimeException e) {
            LOGGER.warn("voucher_resign_failed cause={} — the mint will refuse this voucher on its next spend",
                    e.toString());
            return secretJson;
        }
    }
}
