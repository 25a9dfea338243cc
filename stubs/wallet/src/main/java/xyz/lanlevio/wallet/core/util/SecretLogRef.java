// Stand-in for the wallet library (xyz.lanlevio.wallet.core.util): see the README's stubs section.
package xyz.lanlevio.wallet.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Log-safe references to proof secrets: never the secret itself. */
public final class SecretLogRef {

    private static final Pattern NUT10_KIND = Pattern.compile("^\\[\\s*\"([A-Za-z0-9_]+)\"");

    private SecretLogRef() {
    }

    /** A short, non-reversible reference: the first 12 hex characters of SHA-256(secret). */
    public static String of(byte[] secret) {
        if (secret == null || secret.length == 0) {
            return "none";
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(secret), 0, 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code random}, or the NUT-10 kind in lower case (e.g. {@code voucher}, {@code p2pk_voucher}). */
    public static String kindOf(byte[] secret) {
        String kind = nut10Kind(secret);
        return kind == null ? (secret == null || secret.length == 0 ? "none" : "random") : kind.toLowerCase(Locale.ROOT);
    }

    /** The NUT-10 kind of a secret as written (e.g. {@code VOUCHER}), or null for a plain secret. */
    public static String nut10Kind(byte[] secret) {
        if (secret == null || secret.length == 0 || secret[0] != '[') {
            return null;
        }
        Matcher m = NUT10_KIND.matcher(new String(secret, 0, Math.min(secret.length, 64), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }
}
