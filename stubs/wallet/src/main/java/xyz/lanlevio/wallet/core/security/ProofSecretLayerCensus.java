// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts and values of the wallet's unspent proofs per unit and per {@link SecretLayer}.
 */
public final class ProofSecretLayerCensus {

    public record Tally(long proofs, long value) {
        public static final Tally NONE = new Tally(0, 0);
    }

    private final Map<String, Map<SecretLayer, Tally>> byUnit;

    public ProofSecretLayerCensus(Map<String, Map<SecretLayer, Tally>> byUnit) {
        this.byUnit = byUnit;
    }

    public Set<String> units() {
        return byUnit.keySet();
    }

    public Tally tally(String unit, SecretLayer layer) {
        return byUnit.getOrDefault(unit, Map.of()).getOrDefault(layer, Tally.NONE);
    }

    /** Units whose unspent proofs are not all in one layer. */
    public List<String> describeDeviations() {
        List<String> deviations = new ArrayList<>();
        byUnit.forEach((unit, layers) -> {
            if (layers.size() > 1) {
                StringBuilder line = new StringBuilder("unit=").append(unit).append(" mixed_secret_layers");
                layers.forEach((layer, t) -> line.append(' ').append(layer.label()).append('=')
                        .append(t.proofs()).append('/').append(t.value()));
                deviations.add(line.toString());
            }
        });
        return deviations;
    }
}
