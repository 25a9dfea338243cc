// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.util): see the README's stubs section.
package xyz.lanlevio.cashu.common.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.LiteralSecret;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.crypto.BDHKE;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;

public final class SecretUtil {

    private SecretUtil() {
    }

    /** Y = hash_to_curve(UTF-8 of the secret), as lowercase hex of the compressed point. */
    public static String toYFromString(String secret) {
        return Hex.toHexString(BDHKE.hashToCurve(secret.getBytes(StandardCharsets.UTF_8)).getEncoded(true));
    }

    /**
     * A secret string parsed: a NUT-10 JSON array gives a {@link WellKnownSecret}
     * ({@link P2PKVoucherSecret} for kind P2PK_VOUCHER), any other string a {@link LiteralSecret}.
     */
    public static Secret toSecret(String secret) {
        if (!secret.startsWith("[")) {
            return LiteralSecret.of(secret);
        }
        try {
            WellKnownSecret parsed = JsonUtils.JSON_MAPPER.readValue(secret, WellKnownSecret.class);
            return parsed.getKind() == WellKnownSecret.Kind.P2PK_VOUCHER ? new P2PKVoucherSecret(parsed) : parsed;
        } catch (Exception e) {
            throw new IllegalArgumentException("not a NUT-10 secret: " + e.getMessage(), e);
        }
    }
}
