// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

import java.util.Arrays;

import xyz.lanlevio.cashu.common.util.JsonUtils;

/**
 * An issuance warrant: the authority under which a sale may issue vouchers, up to the sale total
 * it names. A merchant warrant is signed (BIP-340) by the issuing stall's key over
 * {@link #merchantMessage}.
 */
public final class IssuanceWarrant {

    private IssuanceWarrant() {
    }

    public enum Form {
        NONE("none"),
        PROCESSOR("processor"),
        MERCHANT("merchant");

        private final String wire;

        Form(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }

        public static Form fromWire(String wire) {
            for (Form form : values()) {
                if (form.wire.equals(wire)) {
                    return form;
                }
            }
            throw new IllegalArgumentException("unknown warrant form: " + wire);
        }
    }

    /** True when the sale stays within the warrant's total. */
    public static boolean coversFaceValue(long warrantSaleTotalMinor, long saleTotal) {
        return saleTotal <= warrantSaleTotalMinor;
    }

    /** SHA-256 of the JSON array {@code ["issuance-warrant", sale_total, face_decimals, unit, nonce]}. */
    public static byte[] merchantMessage(long saleTotalMinor, int faceDecimals, String unit, String nonce) {
        try {
            return Bip340.sha256(JsonUtils.JSON_MAPPER.writeValueAsString(
                    Arrays.asList("issuance-warrant", saleTotalMinor, faceDecimals, unit, nonce)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the sale is covered and the signature is the stall's (issuerId = its 64-hex key). */
    public static boolean verifyMerchant(String issuerId, long saleTotalMinor, int faceDecimals, String unit,
                                         String nonce, String signatureHex, long saleTotal) {
        return coversFaceValue(saleTotalMinor, saleTotal)
                && Bip340.verify(merchantMessage(saleTotalMinor, faceDecimals, unit, nonce), issuerId, signatureHex);
    }
}
