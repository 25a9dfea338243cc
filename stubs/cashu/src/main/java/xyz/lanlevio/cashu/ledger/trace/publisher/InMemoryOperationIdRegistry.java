// Stand-in for the Cashu library (xyz.lanlevio.cashu.ledger.trace.publisher): see the README's stubs section.
package xyz.lanlevio.cashu.ledger.trace.publisher;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryOperationIdRegistry implements OperationIdRegistry {

    private final Set<String> seen = ConcurrentHashMap.newKeySet();

    @Override
    public boolean register(String operationId) {
        return seen.add(operationId);
    }
}
