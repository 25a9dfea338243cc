package xyz.lanlevio.gateway.portal.rest.money;

import java.util.Currency;
import java.util.Locale;

/**
 * Resolves the fraction-digit count for a currency {@code unit}: the minor-unit scale a face value
 * is multiplied by ({@code face × 10^decimals}) and the inverse used to show a readable face value.
 *
 * <p>Resolution is: non-ISO aliases first ({@code SAT}, {@code SATS}, {@code MSAT}, {@code BTC},
 * {@code FCFA}, all mapped to {@code 0}), then {@link Currency#getInstance ISO 4217}.</p>
 */
public final class CurrencyUnit {

    /**
     * This sentinel is -1 so it can never collide with a real count, because every alias resolves
     * to 0 or more.
     */
    private static final int UNKNOWN = -1;
    /** Fallback when a unit cannot be resolved. */
    private static final int DEFAULT_DECIMALS = 2;

    private CurrencyUnit() {
    }

    /**
     * The fraction digits of one whole unit for the non-ISO aliases this class knows.
     *
     * @param u trimmed, upper-cased unit code
     * @return {@value #UNKNOWN} when {@code u} is not one of the aliases
     */
    private static int nonIsoDecimals(String u) {
        return switch (u) {
            case "SAT", "SATS", "MSAT" -> 0;
            case "BTC" -> 0;
            case "FCFA" -> 0;
            default -> UNKNOWN;
        };
    }

    /**
     * Fraction-digit count for {@code unit}. Blank input is <strong>0</strong>. Anything else that
     * cannot be resolved collapses to {@link #DEFAULT_DECIMALS}, so an unknown unit never throws out of
     * this call.
     */
    public static int decimalsFor(String unit) {
        // Blank yields 0, not DEFAULT_DECIMALS, so an absent unit treats amounts as whole units.
        if (unit == null || unit.isBlank()) return 0;
        // Locale.ROOT keeps upper-casing locale-independent, so "btc" matches "BTC" under any
        // default locale.
        String u = unit.trim().toUpperCase(Locale.ROOT);
        int ours = nonIsoDecimals(u);
        if (ours != UNKNOWN) return ours;
        try {
            // For example, "USD" gives 2 and "JPY" gives 0. An unknown code makes getInstance
            // throw IllegalArgumentException.
            int iso = Currency.getInstance(u).getDefaultFractionDigits();
            return iso < 0 ? DEFAULT_DECIMALS : iso; // -1 for pseudo-currencies
        } catch (IllegalArgumentException | NullPointerException e) {
            return DEFAULT_DECIMALS; // not an ISO code
        }
    }
}
