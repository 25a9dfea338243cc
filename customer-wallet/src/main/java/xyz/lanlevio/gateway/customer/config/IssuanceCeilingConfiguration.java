package xyz.lanlevio.gateway.customer.config;

import java.time.Clock;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.customer.persistence.IssuanceBudgetRepository;
import xyz.lanlevio.gateway.customer.voucher.IssuanceCeiling;

/**
 * Wires the per-stall daily voucher-issuance ceiling, which caps each stall's issuance per day
 * at a configurable face-value ceiling.
 *
 * <p>With nothing configured the bean WARNs at startup that the ceiling is disabled; an
 * operator turns the protection on by setting a ceiling. Per-unit values
 * ({@code unit=max,unit2=max2}) are passed alongside the default.
 */
@Configuration
public class IssuanceCeilingConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(IssuanceCeilingConfiguration.class);

    @Bean
    public IssuanceCeiling issuanceCeiling(IssuanceBudgetRepository budgets,
                                           @Value("${gateway.issuance.daily-ceiling-minor:0}") long defaultCeilingMinor,
                                           @Value("${gateway.issuance.daily-ceiling-by-unit:}") String byUnit) {
        Map<String, Long> perUnit = parse(byUnit);
        // A default of zero or below counts as off. A single per-unit entry still enables the
        // ceiling even when the default is 0.
        if (defaultCeilingMinor <= 0 && perUnit.isEmpty()) {
            LOGGER.warn("issuance_ceiling disabled: set gateway.issuance.daily-ceiling-minor to bound"
                    + " per-stall daily issuance");
        } else {
            LOGGER.info("issuance_ceiling enabled default_minor={} per_unit={}", defaultCeilingMinor, perUnit);
        }
        // With a UTC clock, any day the ceiling counts is a UTC day, not server-local.
        return new IssuanceCeiling(budgets, defaultCeilingMinor, perUnit, Clock.systemUTC());
    }

    /** Parses {@code "sat=666,mSAT=999666,usd=5000"} into an upper-cased unit→ceiling map; blank → empty. */
    static Map<String, Long> parse(String raw) {
        Map<String, Long> out = new HashMap<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // An empty middle entry such as "sat=1,,usd=2" fails the check below and aborts startup.
        // Trailing commas are dropped by split.
        for (String entry : raw.split(",")) {
            // With limit 2, only the first '=' separates. "sat=1=2" keeps "1=2" as the value, and
            // parseLong then throws.
            String[] kv = entry.split("=", 2);
            if (kv.length != 2 || kv[0].isBlank()) {
                throw new IllegalArgumentException(
                        "gateway.issuance.daily-ceiling-by-unit: bad entry '" + entry + "'");
            }
            // Keys are upper-cased with Locale.ROOT, so "mSAT" becomes "MSAT". A repeated unit
            // keeps the last value. A blank or non-numeric value throws NumberFormatException, and
            // the sign is not checked.
            out.put(kv[0].trim().toUpperCase(Locale.ROOT), Long.parseLong(kv[1].trim()));
        }
        return out;
    }
}
