package xyz.lanlevio.gateway.core.swap;

import java.math.BigInteger;
import java.util.List;
import java.util.function.Function;

import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapRequest;

/**
 * Builds a NUT-03 swap request: the input proofs to spend and one blinded output per amount,
 * together with the blinding data needed to unblind the mint's signatures.
 */
public interface SwapRequestBuilder {

    /**
     * @param inputProofs     proofs to spend
     * @param outputAmounts   amount of each output, in order
     * @param keysetId        keyset the outputs are blinded for
     * @param secretGenerator secret for an output of the given amount
     * @return the request and, index by index, the blinding data of its outputs
     */
    SwapRequestData build(List<TokenV4.TokenData.TokenProof> inputProofs,
                          List<Long> outputAmounts,
                          byte[] keysetId,
                          Function<Long, String> secretGenerator);

    /**
     * A swap request and the blinding data of its outputs, in output order.
     */
    record SwapRequestData(PostSwapRequest<Secret> request, List<BlindingData> blindingData) {
    }

    /**
     * Secret and blinding factor r of one output.
     */
    record BlindingData(long amount, String secret, BigInteger blindingFactor) {

        /** The blinding factor as 32 big-endian bytes. */
        public byte[] blindingFactorBytes() {
            byte[] raw = blindingFactor.toByteArray();
            byte[] out = new byte[32];
            int n = Math.min(raw.length, 32);
            System.arraycopy(raw, raw.length - n, out, 32 - n, n);
            return out;
        }
    }
}
