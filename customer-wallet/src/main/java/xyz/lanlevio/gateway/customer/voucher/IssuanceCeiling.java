package xyz.lanlevio.gateway.customer.voucher;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.customer.persistence.IssuanceBudgetRepository;

/**
 * Daily ceiling on voucher issuance per issuer and unit.
 *
 * <p>Budget is reserved in the {@link IssuanceBudgetRepository} for the
 * current UTC day before minting, and released again if minting fails.
 */
public class IssuanceCeiling {

    private static final Logger LOGGER = LoggerFactory.getLogger(IssuanceCeiling.class);

    /** Thrown when the daily ceiling for a unit would be exceeded. */
    public static class ExceededException extends RuntimeException {
        public ExceededException(String message) {
            super(message);
        }
    }

    private final IssuanceBudgetRepository budgets;
    /** 0 disables the default ceiling. */
    private final long defaultCeilingMinor;
    /**
     * Lookups use the trimmed, upper-cased unit, but keys are not normalised, so only upper-case
     * keys without surrounding spaces ever match.
     */
    private final Map<String, Long> ceilingByUnit;
    private final Clock clock;

    public IssuanceCeiling(IssuanceBudgetRepository budgets,
                           long defaultCeilingMinor,
                           Map<String, Long> ceilingByUnit,
                           Clock clock) {
        this.budgets = budgets;
        this.defaultCeilingMinor = defaultCeilingMinor;
        // Copied, so later changes to the caller's map have no effect. Map.copyOf rejects null
        // keys and values.
        this.ceilingByUnit = ceilingByUnit == null ? Map.of() : Map.copyOf(ceilingByUnit);
        this.clock = clock;
    }

    /**
     * Run {@code mint} only if issuing {@code faceValueMinor} more of
     * {@code unit} today stays within the ceiling. If minting throws, the
     * reservation is released, so failed mints never consume headroom.
     */
    public <T> T withinCeiling(String issuerId, String unit, long faceValueMinor, Supplier<T> mint) {
        long ceiling = ceilingFor(unit);
        // With no ceiling or no issuer, the mint runs with no reservation and counts against no
        // budget.
        if (ceiling <= 0 || issuerId == null || issuerId.isBlank()) {
            return mint.get();
        }
        // The day is read once, so a release after UTC midnight returns the budget to the day it
        // was reserved on.
        LocalDate day = LocalDate.now(clock.withZone(ZoneOffset.UTC));
        if (!budgets.reserve(issuerId, day, unit, faceValueMinor, ceiling)) {
            LOGGER.warn("issuance_ceiling exceeded issuer={} unit={} requested={} ceiling={}",
                    truncate(issuerId), unit, faceValueMinor, ceiling);
            throw new ExceededException("daily issuance ceiling for " + unit + " reached");
        }
        // Only runtime exceptions release the reservation; an Error thrown by mint keeps it.
        try {
            return mint.get();
        } catch (RuntimeException e) {
            budgets.release(issuerId, day, unit, faceValueMinor); // mint failed, return the reservation
            throw e;
        }
    }

    long ceilingFor(String unit) {
        // A null unit is looked up as the empty key.
        String key = unit == null ? "" : unit.trim().toUpperCase(Locale.ROOT);
        return ceilingByUnit.getOrDefault(key, defaultCeilingMinor);
    }

    private static String truncate(String pubkey) {
        // A 64-character key logs as its first 16 characters plus "...". Keys shorter than 16 log
        // whole.
        return pubkey.length() < 16 ? pubkey : pubkey.substring(0, 16) + "...";
    }
}
