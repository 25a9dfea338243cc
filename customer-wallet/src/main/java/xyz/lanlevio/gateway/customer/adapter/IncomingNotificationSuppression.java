package xyz.lanlevio.gateway.customer.adapter;

import java.util.function.Supplier;

/**
 * Per-thread switch that stops {@link TokenDmTransferAdapter} from announcing an outgoing token
 * DM to the recipient through the core service, for callers that announce it themselves.
 */
public final class IncomingNotificationSuppression {

    private static final ThreadLocal<Boolean> SUPPRESSED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private IncomingNotificationSuppression() {
    }

    public static boolean isSuppressed() {
        return SUPPRESSED.get();
    }

    /** Runs {@code action} with notifications suppressed on this thread, restoring the prior state. */
    public static <T> T suppressed(Supplier<T> action) {
        boolean previous = SUPPRESSED.get();
        SUPPRESSED.set(Boolean.TRUE);
        try {
            return action.get();
        } finally {
            SUPPRESSED.set(previous);
        }
    }
}
