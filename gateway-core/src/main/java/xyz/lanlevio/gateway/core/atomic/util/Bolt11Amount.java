package xyz.lanlevio.gateway.core.atomic.util;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the requested amount, in sats, from a BOLT11 payment request's
 * human-readable part. Read-only and best-effort: a malformed invoice, an
 * amount-less ("any amount") invoice, or a sub-sat fractional amount yields
 * an empty result rather than throwing.
 *
 * <p>The HRP amount is {@code <digits><multiplier?>} in BTC units where the
 * multiplier shrinks the unit: {@code m}=milli, {@code u}=micro, {@code n}=nano,
 * {@code p}=pico, and no multiplier means whole BTC. An amount that is not a
 * whole number of sats is rejected rather than rounded.
 */
public final class Bolt11Amount {

    // ln + network (bc/tb/bcrt/sb/tbs) + optional amount + optional multiplier,
    // matched against everything before the last '1' separator.
    private static final Pattern HRP = Pattern.compile(
            "^ln(bcrt|tbs|bc|tb|sb)(?:(0|[1-9][0-9]*)([munp])?)?$");

    private static final BigDecimal SATS_PER_BTC = BigDecimal.valueOf(100_000_000L);

    private Bolt11Amount() {
    }

    /**
     * @param invoice a BOLT11 payment request (case-insensitive), possibly with a
     *                {@code lightning:} prefix
     * @return the requested amount in sats, or empty if it cannot be determined
     */
    public static OptionalLong sats(String invoice) {
        if (invoice == null) {
            return OptionalLong.empty();
        }
        String s = invoice.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("lightning:")) {
            s = s.substring("lightning:".length());
        }
        int separator = s.lastIndexOf('1');
        if (separator < 4) { // need at least "lnbc" + separator before it
            return OptionalLong.empty();
        }
        Matcher m = HRP.matcher(s.substring(0, separator));
        if (!m.matches() || m.group(2) == null) {
            return OptionalLong.empty(); // unknown network, or no amount present
        }
        BigDecimal amount = new BigDecimal(m.group(2));
        String multiplier = m.group(3);
        // Each multiplier is an exact decimal shift of a whole number, so the product
        // with SATS_PER_BTC is an integer exactly when the amount is a whole number of
        // sats; otherwise longValueExact rejects it instead of rounding.
        BigDecimal btc = (multiplier == null)
                ? amount
                : switch (multiplier) {
                    case "m" -> amount.movePointLeft(3);
                    case "u" -> amount.movePointLeft(6);
                    case "n" -> amount.movePointLeft(9);
                    case "p" -> amount.movePointLeft(12);
                    // Unreachable: HRP's group 3 admits only m u n p.
                    default -> throw new IllegalStateException("unreachable: the pattern admits only m u n p");
                };
        try {
            long sats = btc.multiply(SATS_PER_BTC).longValueExact();
            return sats > 0 ? OptionalLong.of(sats) : OptionalLong.empty();
        } catch (ArithmeticException fractionalOrOverflow) {
            // fractional sats, or a value beyond the long range
            return OptionalLong.empty();
        }
    }
}
