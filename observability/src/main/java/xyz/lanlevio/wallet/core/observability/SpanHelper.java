package xyz.lanlevio.wallet.core.observability;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.semconv.trace.attributes.SemanticAttributes;

import java.util.function.Supplier;

/**
 * Helper class for creating and managing OpenTelemetry spans for wallet operations.
 * <p>
 * Provides utility methods for span lifecycle management, attribute enrichment,
 * and error handling to ensure consistent tracing across the wallet SDK.
 * <p>
 * Example usage:
 * <pre>{@code
 * // Create and manage a span for a wallet operation
 * var result = spanHelper.executeInSpan("wallet.send", SpanKind.INTERNAL, () -> {
 *     // Add custom attributes
 *     var span = Span.current();
 *     span.setAttribute("wallet.mint.url", mintUrl);
 *     span.setAttribute("wallet.amount", amount);
 *
 *     // Perform wallet operation
 *     return wallet.send(tokens, mintUrl, amount);
 * });
 *
 * // Create a span with custom attributes
 * var span = spanHelper.createSpan("custom.operation", SpanKind.CLIENT);
 * try (var scope = span.makeCurrent()) {
 *     // ... operation
 *     span.setStatus(StatusCode.OK);
 * } catch (Exception e) {
 *     span.recordException(e);
 *     span.setStatus(StatusCode.ERROR, e.getMessage());
 *     throw e;
 * } finally {
 *     span.end();
 * }
 * }</pre>
 */
public class SpanHelper {

    /**
     * Attribute key for wallet operation type.
     */
    public static final AttributeKey<String> WALLET_OPERATION = AttributeKey.stringKey("wallet.operation");

    /**
     * Attribute key for mint URL.
     */
    public static final AttributeKey<String> WALLET_MINT_URL = AttributeKey.stringKey("wallet.mint.url");

    /**
     * Attribute key for token amount.
     */
    public static final AttributeKey<Long> WALLET_AMOUNT = AttributeKey.longKey("wallet.amount");

    /**
     * Attribute key for unit currency.
     */
    public static final AttributeKey<String> WALLET_UNIT = AttributeKey.stringKey("wallet.unit");

    /**
     * Attribute key for quote ID.
     */
    public static final AttributeKey<String> WALLET_QUOTE_ID = AttributeKey.stringKey("wallet.quote.id");

    /**
     * Attribute key for proof count.
     */
    public static final AttributeKey<Long> WALLET_PROOF_COUNT = AttributeKey.longKey("wallet.proof.count");

    /**
     * Attribute key for token memo.
     */
    public static final AttributeKey<String> WALLET_TOKEN_MEMO = AttributeKey.stringKey("wallet.token.memo");

    /**
     * Attribute key for Nostr relay URL.
     */
    public static final AttributeKey<String> NOSTR_RELAY_URL = AttributeKey.stringKey("nostr.relay.url");

    /**
     * Attribute key for Nostr event ID.
     */
    public static final AttributeKey<String> NOSTR_EVENT_ID = AttributeKey.stringKey("nostr.event.id");

    /**
     * Attribute key for Nostr event kind.
     */
    public static final AttributeKey<String> NOSTR_EVENT_KIND = AttributeKey.stringKey("nostr.event.kind");

    private final Tracer tracer;

    /**
     * Creates a new span helper with the given tracer.
     *
     * @param tracer the tracer to use for span creation
     */
    public SpanHelper(Tracer tracer) {
        this.tracer = tracer;
    }

    /**
     * Creates and starts a new span with the given name and kind.
     * <p>
     * The span is not made current or ended - caller must manage that.
     *
     * @param operationName span name (e.g., "wallet.send", "nostr.publish")
     * @param spanKind span kind (CLIENT, SERVER, or INTERNAL)
     * @return started span
     */
    public Span createSpan(String operationName, SpanKind spanKind) {
        // With no explicit parent, the builder parents the span on Context.current(). A span that
        // is never ended is never exported.
        return tracer.spanBuilder(operationName)
                .setSpanKind(spanKind)
                .startSpan();
    }

    /**
     * Creates and starts a span with initial attributes.
     *
     * @param operationName span name
     * @param spanKind span kind
     * @param attributes initial attributes to set
     * @return span with attributes set
     */
    public Span createSpanWithAttributes(String operationName, SpanKind spanKind, Attributes attributes) {
        // Attributes set on the builder before startSpan are visible to the sampler, unlike
        // attributes added to the started span.
        return tracer.spanBuilder(operationName)
                .setSpanKind(spanKind)
                .setAllAttributes(attributes)
                .startSpan();
    }

    /**
     * Executes an operation within a span context.
     * <p>
     * The span is automatically started, made current, and ended.
     * Exceptions are recorded and the span status is set appropriately.
     *
     * @param spanName span name
     * @param spanKind span kind
     * @param operation the operation to execute
     * @param <T> return type
     * @return operation result
     */
    public <T> T executeInSpan(String spanName, SpanKind spanKind, Supplier<T> operation) {
        var span = createSpan(spanName, spanKind);
        // try-with-resources closes the Scope before the catch and finally blocks run. The
        // exception is therefore recorded, and the span ended, after the span is no longer
        // current.
        try (Scope scope = span.makeCurrent()) {
            var result = operation.get();
            // OK is set only on a normal return. A thrown Error skips both this and
            // recordException, leaving the status unset, but finally still ends the span.
            span.setStatus(StatusCode.OK);
            return result;
        } catch (Exception e) {
            recordException(span, e);
            // Supplier cannot throw checked exceptions, so this rethrow only passes unchecked
            // exceptions on unchanged.
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Executes an operation within a span context (void version).
     *
     * @param spanName span name
     * @param spanKind span kind
     * @param operation the operation to execute
     */
    public void executeInSpan(String spanName, SpanKind spanKind, Runnable operation) {
        var span = createSpan(spanName, spanKind);
        try (Scope scope = span.makeCurrent()) {
            operation.run();
            span.setStatus(StatusCode.OK);
        } catch (Exception e) {
            // Same handling as the Supplier variant. The span still ends on every path.
            recordException(span, e);
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Executes an operation within a span context with initial attributes.
     *
     * @param spanName span name
     * @param spanKind span kind
     * @param attributes initial span attributes
     * @param operation the operation to execute
     * @param <T> return type
     * @return operation result
     */
    public <T> T executeInSpanWithAttributes(String spanName, SpanKind spanKind, Attributes attributes,
                                              Supplier<T> operation) {
        var span = createSpanWithAttributes(spanName, spanKind, attributes);
        try (Scope scope = span.makeCurrent()) {
            var result = operation.get();
            span.setStatus(StatusCode.OK);
            return result;
        } catch (Exception e) {
            // Attributes given at creation stay on the span whatever the outcome.
            recordException(span, e);
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Records an exception event on the span and sets error status.
     *
     * @param span the span to record the exception on
     * @param exception the exception to record
     */
    public static void recordException(Span span, Throwable exception) {
        // The exception type is the fully qualified class name, e.g.
        // "java.lang.IllegalStateException". MetricsHelper tags failures with the simple name
        // instead.
        span.recordException(exception, Attributes.of(
                SemanticAttributes.EXCEPTION_TYPE, exception.getClass().getName(),
                SemanticAttributes.EXCEPTION_MESSAGE, exception.getMessage() != null
                        ? exception.getMessage()
                        : ""
        ));
        // The status description is the raw message and may be null.
        span.setStatus(StatusCode.ERROR, exception.getMessage());
    }

    /**
     * Adds wallet-specific attributes to a span.
     *
     * @param span the span to enrich
     * @param operation operation type (may be null)
     * @param mintUrl mint URL (may be null)
     * @param amount token amount (may be null)
     * @param unit unit currency (may be null)
     */
    public static void addWalletAttributes(Span span, String operation, String mintUrl, Long amount, String unit) {
        // A null argument leaves any attribute already on the span untouched; it is never cleared.
        if (operation != null) {
            span.setAttribute(WALLET_OPERATION, operation);
        }
        if (mintUrl != null) {
            span.setAttribute(WALLET_MINT_URL, mintUrl);
        }
        if (amount != null) {
            // The Long is unboxed here and is safe only because of the null check above.
            span.setAttribute(WALLET_AMOUNT, amount);
        }
        if (unit != null) {
            span.setAttribute(WALLET_UNIT, unit);
        }
    }

    /**
     * Adds Nostr-specific attributes to a span.
     *
     * @param span the span to enrich
     * @param relayUrl relay URL (may be null)
     * @param eventId event ID (may be null)
     */
    public static void addNostrAttributes(Span span, String relayUrl, String eventId) {
        if (relayUrl != null) {
            span.setAttribute(NOSTR_RELAY_URL, relayUrl);
        }
        if (eventId != null) {
            span.setAttribute(NOSTR_EVENT_ID, eventId);
        }
    }

    /**
     * Gets the current span if available.
     *
     * @return current span or invalid span if none active
     */
    public static Span getCurrentSpan() {
        // With no active span this returns an invalid, non-recording span rather than null, so
        // setAttribute calls on it are silently dropped.
        return Span.current();
    }

    /**
     * Gets the current context if available.
     *
     * @return current context
     */
    public static Context getCurrentContext() {
        return Context.current();
    }
}
