package xyz.lanlevio.gateway.customer.voucher;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SpentPredecessorCheck} that asks the mint, through a
 * {@link ProofStateOracle}, whether the predecessor's secret is spent.
 */
public final class MintBurntPredecessorCheck implements SpentPredecessorCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(MintBurntPredecessorCheck.class);

    private static final String SPENT = "SPENT";

    private final ProofStateOracle oracle;

    public MintBurntPredecessorCheck(ProofStateOracle oracle) {
        this.oracle = oracle;
    }

    @Override
    public boolean isSpent(String secret) {
        // No secret, nothing to ask about.
        if (secret == null || secret.isBlank()) {
            // A blank secret counts as not spent, so a reissue asked about it is declined.
            return false;
        }
        // No answer from the mint is not the same as "not spent": fail loudly
        // so the caller declines instead of guessing.
        Map<String, String> states = oracle.statesOf(List.of(secret));
        // The exception is unchecked, so BoundedVoucherReissue catches it and declines.
        if (states == null) {
            throw new IllegalStateException("mint gave no spent-state answer");
        }
        // A secret missing from the answer, or any state other than SPENT in any letter case,
        // counts as not spent.
        boolean spent = SPENT.equalsIgnoreCase(states.get(secret));
        if (spent) {
            LOGGER.debug("voucher_predecessor_burnt confirmed by the mint");
        }
        return spent;
    }
}
