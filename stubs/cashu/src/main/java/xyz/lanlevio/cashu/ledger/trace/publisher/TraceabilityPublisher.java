// Stand-in for the Cashu library (xyz.lanlevio.cashu.ledger.trace.publisher): see the README's stubs section.
package xyz.lanlevio.cashu.ledger.trace.publisher;

import java.util.Map;

/** Publishes one trace record of a ledger operation (no implementation ships here). */
public interface TraceabilityPublisher {

    void publish(String operationId, Map<String, Object> record);
}
