package xyz.lanlevio.gateway.customer.wallet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse;
import xyz.lanlevio.gateway.customer.voucher.ProofStateOracle;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.nip60.Nip60FloatRestorer;

/**
 * Spent-state oracle backed by the mint's checkstate endpoint (NUT-07). A secret counts as
 * unspent only when the mint reports it UNSPENT.
 *
 * The same mechanism backs {@link ProofStateOracle}, which receives the mint's raw state per
 * secret.
 *
 * When the mint returns no states for a batch this throws rather than returning a partial
 * answer, so the caller sees a failure instead of a fabricated result.
 */
public class MintSpentStateOracle implements Nip60FloatRestorer.SpentStateOracle, ProofStateOracle {

    private static final Logger LOGGER = LoggerFactory.getLogger(MintSpentStateOracle.class);

    /** Maximum number of Ys sent in one checkstate request. */
    private static final int BATCH_SIZE = 500;

    private final MintApi mintApi;
    private final String mintUrl;

    public MintSpentStateOracle(MintApi mintApi, String mintUrl) {
        this.mintApi = mintApi;
        this.mintUrl = mintUrl;
    }

    /**
     * Of the {@code secrets} the caller holds locally, the subset the mint reports UNSPENT.
     * Secrets the mint reports in any other state, or does not report at all, are left out.
     * Propagates the failure of {@link #statesOf} when the check cannot be completed.
     */
    public Set<String> filterUnspent(Collection<String> secrets) {
        // A null or empty input returns without contacting the mint.
        if (secrets == null || secrets.isEmpty()) {
            return Set.of();
        }
        Set<String> unspent = new LinkedHashSet<>();
        statesOf(secrets).forEach((secret, state) -> {
            // The comparison ignores case. Any other state string leaves the secret out, as does a
            // secret the mint omitted.
            if ("UNSPENT".equalsIgnoreCase(state)) {
                unspent.add(secret);
            }
        });
        // The input size counts duplicates, but they collapse in the result set. With duplicates,
        // checked and spent_or_unknown can overstate.
        LOGGER.info("float_restore_oracle checked={} unspent={} spent_or_unknown={}",
                secrets.size(), unspent.size(), secrets.size() - unspent.size());
        return unspent;
    }

    /**
     * The mint's current state per secret, keyed by the secret string the caller supplied.
     * Secrets whose Y cannot be derived are skipped and get no entry. Throws when the mint
     * returns no states for a batch.
     */
    @Override
    public Map<String, String> statesOf(Collection<String> secrets) {
        if (secrets == null || secrets.isEmpty()) {
            return Map.of();
        }
        // hex(y) → caller's secret; a secret whose Y cannot be derived is skipped.
        Map<String, String> secretByY = new LinkedHashMap<>();
        for (String secret : secrets) {
            try {
                // Equal secrets yield the same Y, so each Y is sent once and keeps the last
                // matching secret.
                secretByY.put(SecretUtil.toYFromString(secret), secret);
            } catch (RuntimeException ex) {
                LOGGER.warn("mint_checkstate secret_skipped reason=y_derivation_failed");
            }
        }

        List<String> ys = new ArrayList<>(secretByY.keySet());
        Map<String, String> stateBySecret = new LinkedHashMap<>();
        // Ys go out in chunks of BATCH_SIZE. For example, 1,200 Ys make requests of 500, 500 and
        // 200.
        for (int start = 0; start < ys.size(); start += BATCH_SIZE) {
            List<String> batch = ys.subList(start, Math.min(start + BATCH_SIZE, ys.size()));
            List<HashToCurveSecret> request = new ArrayList<>(batch.size());
            for (String y : batch) {
                request.add(HashToCurveSecret.fromString(y));
            }
            PostCheckStateResponse response = mintApi.check(mintUrl, new PostCheckStateRequest(request));
            List<PostCheckStateResponse.ResponseState> states =
                    response == null ? null : response.getStates();
            // Throwing here also discards the states already collected from earlier batches.
            if (states == null) {
                // A batch without an answer fails the whole call instead of yielding partial states.
                throw new IllegalStateException(
                        "mint returned no states for a checkstate batch; refusing a partial answer");
            }
            for (PostCheckStateResponse.ResponseState state : states) {
                HashToCurveSecret key = state == null ? null : state.getHashToCurveSecret();
                String value = state == null ? null : state.getState();
                // A reported entry without a Y or a state is ignored, so its secret gets no entry.
                if (key == null || value == null) {
                    continue;
                }
                // The lookup needs key.toString() to give the same hex form used as the map key.
                // Ys the mint reports that were never requested are dropped.
                String secret = secretByY.get(key.toString());
                if (secret != null) {
                    stateBySecret.put(secret, value);
                }
            }
        }
        return stateBySecret;
    }

}
