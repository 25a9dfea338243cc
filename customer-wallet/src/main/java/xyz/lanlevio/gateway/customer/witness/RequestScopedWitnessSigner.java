package xyz.lanlevio.gateway.customer.witness;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.wallet.core.WitnessSigner;

/**
 * Supplies witnesses to the wallet's outbound requests on the current thread. The witnesses
 * are held in a thread-local set by {@link #install} and removed by {@link #clear()}.
 *
 * When no witness is installed for a secret the wallet signs nothing and the mint refuses the
 * input.
 *
 * The parsed form is built once at install time.
 */
public final class RequestScopedWitnessSigner implements WitnessSigner {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestScopedWitnessSigner.class);

    /**
     * The value lives on the current thread. Call clear() when the request ends, or a pooled
     * thread carries these witnesses into the next request.
     */
    private static final ThreadLocal<Map<String, Witness>> WITNESSES = new ThreadLocal<>();

    /**
     * Installs the witness set for the current thread. Any leftover value is cleared first, so an
     * empty or null set leaves nothing installed. Entries without a key or without non-blank
     * signatures are skipped.
     */
    public static void install(Map<String, List<String>> witnessesBySecret) {
        // Removing first means an empty or fully skipped install cannot leave the previous
        // request's witnesses in place.
        WITNESSES.remove();
        if (witnessesBySecret == null || witnessesBySecret.isEmpty()) {
            return;
        }
        // The installed map is built fresh, so later changes to the caller's map do not alter it.
        Map<String, Witness> parsed = new ConcurrentHashMap<>(witnessesBySecret.size());
        for (Map.Entry<String, List<String>> entry : witnessesBySecret.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Witness witness = new Witness();
            for (String signature : entry.getValue()) {
                if (signature != null && !signature.isBlank()) {
                    witness.addSignature(signature);
                }
            }
            // If every signature was null or blank, the secret gets no entry and signFor returns
            // null for it.
            if (!witness.getSignatures().isEmpty()) {
                parsed.put(entry.getKey(), witness);
            }
        }
        if (!parsed.isEmpty()) {
            WITNESSES.set(parsed);
            LOGGER.debug("witness_signer installed count={}", parsed.size());
        }
    }

    public static void clear() {
        WITNESSES.remove();
    }

    public Witness signFor(String nut10Secret) {
        Map<String, Witness> witnesses = WITNESSES.get();
        // With nothing installed this returns null without the missing-witness warning.
        if (witnesses == null) {
            return null;
        }
        // The lookup matches the secret string exactly as it was keyed at install time.
        Witness witness = witnesses.get(nut10Secret);
        if (witness == null) {
            LOGGER.warn("witness_signer no_witness_for_input — the mint will refuse it");
            return null;
        }
        return witness;
    }
}
