// Stand-in for the wallet library (xyz.lanlevio.wallet.nip60): see the README's stubs section.
package xyz.lanlevio.wallet.nip60;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.lanlevio.wallet.nip60.model.Nip60Proof;

/**
 * Rebuilds a float from NIP-60 token events: keeps the proofs of one mint, de-duplicates them by secret and
 * returns those the {@link SpentStateOracle} reports unspent.
 */
public class Nip60FloatRestorer {

    public RestoreResult restoreForMint(List<Nip60Proof> events, String mintUrl, SpentStateOracle oracle) {
        Map<String, Nip60Proof.ProofData> bySecret = new LinkedHashMap<>();
        for (Nip60Proof event : events) {
            if (sameMint(event.mintUrl(), mintUrl)) {
                for (Nip60Proof.ProofData proof : event.proofs()) {
                    if (proof.secret() != null) {
                        bySecret.putIfAbsent(proof.secret(), proof);
                    }
                }
            }
        }
        Set<String> unspent = bySecret.isEmpty() ? Set.of() : oracle.filterUnspent(bySecret.keySet());
        List<RecoveredProof> recovered = new ArrayList<>();
        bySecret.forEach((secret, proof) -> {
            if (unspent.contains(secret)) {
                recovered.add(new RecoveredProof(proof.amount(), secret, proof.c(), proof.id()));
            }
        });
        return new RestoreResult(events.size(), bySecret.size(), bySecret.size() - recovered.size(), recovered);
    }

    private static boolean sameMint(String a, String b) {
        return a != null && b != null && a.replaceAll("/+$", "").equals(b.replaceAll("/+$", ""));
    }

    /** Tells which of the given proof secrets the mint still holds unspent. */
    @FunctionalInterface
    public interface SpentStateOracle {
        Set<String> filterUnspent(Collection<String> secrets);
    }

    public record RecoveredProof(long amount, String secret, String cHex, String keysetId) {
    }

    public record RestoreResult(int eventsScanned, int proofsFound, int spentDiscarded, List<RecoveredProof> recovered) {
    }
}
