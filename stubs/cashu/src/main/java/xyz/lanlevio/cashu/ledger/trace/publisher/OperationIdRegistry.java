// Stand-in for the Cashu library (xyz.lanlevio.cashu.ledger.trace.publisher): see the README's stubs section.
package xyz.lanlevio.cashu.ledger.trace.publisher;

/** Remembers which operation ids have been traced, so each is published once. */
public interface OperationIdRegistry {

    /** True when the id is new (and is now registered), false when it was seen before. */
    boolean register(String operationId);
}
