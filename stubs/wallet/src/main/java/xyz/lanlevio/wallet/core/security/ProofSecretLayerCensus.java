// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * Counts and values of the wallet's unspent proofs per unit and per {@link SecretLayer}.
 */
public final class ProofSecretLayerCensus {

    public record Tally(long proofs, long value) {
        public static final Tally NONE = new Tally(0, 0);

        Tally plus(long amount) {
            return new Tally(proofs + 1, value + amount);
        }
    }

    private final Map<String, Map<SecretLayer, Tally>> byUnit;

    public ProofSecretLayerCensus(Map<String, Map<SecretLayer, Tally>> byUnit) {
        this.byUnit = byUnit;
    }

    /** One pass over the wallet database's unspent proofs. */
    public static ProofSecretLayerCensus scan(DataSource dataSource) {
        Map<String, Map<SecretLayer, Tally>> byUnit = new TreeMap<>();
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT unit, amount, secret FROM wallet_proof WHERE state = 'UNSPENT'")) {
            while (rs.next()) {
                byUnit.computeIfAbsent(rs.getString(1), u -> new EnumMap<>(SecretLayer.class))
                        .merge(SecretLayer.of(rs.getBytes(3)), Tally.NONE.plus(rs.getLong(2)),
                                (a, b) -> new Tally(a.proofs() + b.proofs(), a.value() + b.value()));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("proof secret layer scan failed: " + e.getMessage(), e);
        }
        return new ProofSecretLayerCensus(byUnit);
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
