// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.util.List;
import java.util.function.UnaryOperator;

import xyz.lanlevio.wallet.core.proof.ProofRecord;

/** Sending from the wallet. */
public interface SendService {

    PreparedP2pkSend prepareP2pkSend(P2pkSendRequest request);

    SendLightningResult sendLightning(SendLightningRequest request);

    List<ProofRecord> swapWithCustomSecret(SwapWithCustomSecretRequest request);

    /** {@code exactAmount}: swap so the handed-out proofs sum exactly to {@code amount}. */
    record P2pkSendRequest(long amount, String unit, String mintUrl, boolean exactAmount) {

        public P2pkSendRequest(long amount, String unit, String mintUrl) {
            this(amount, unit, mintUrl, true);
        }
    }

    /**
     * Proofs reserved for a send. {@link #commit(boolean)} marks the inputs spent and, when asked,
     * keeps the change; {@link #cancel()} returns everything to the wallet.
     */
    interface PreparedP2pkSend {

        List<ProofRecord> proofs();

        List<ProofRecord> changeProofs();

        long totalAmount();

        default void commit() {
            commit(true);
        }

        void commit(boolean keepChange);

        void cancel();
    }

    record SendLightningRequest(long amount, String unit, String mintUrl, String invoice) {
    }

    final class SendLightningResult {

        private final boolean success;
        private final String message;

        public SendLightningResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String message() {
            return message;
        }
    }

    /**
     * Swaps {@code proofs} for new ones whose secrets embed {@code customSecret}: a NUT-10
     * {@code VOUCHER} secret, or when {@code locked} the given {@code P2PK_VOUCHER} secret JSON,
     * passed through {@code resigner} for each output.
     */
    record SwapWithCustomSecretRequest(List<ProofRecord> proofs, byte[] customSecret, String mintUrl, String unit,
                                       boolean locked, UnaryOperator<String> resigner) {

        public SwapWithCustomSecretRequest(List<ProofRecord> proofs, byte[] customSecret, String mintUrl, String unit) {
            this(proofs, customSecret, mintUrl, unit, false, null);
        }
    }
}
