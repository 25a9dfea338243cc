package xyz.lanlevio.gateway.customer.voucher;

import java.util.Collection;
import java.util.Map;

/**
 * Has a single abstract method, so a lambda can serve as the oracle.
 */
@FunctionalInterface
public interface ProofStateOracle {

    /**
     * The best-known state per proof Y.
     */
    Map<String, String> statesOf(Collection<String> ys);
}
