package xyz.lanlevio.gateway.core.atomic.service;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapRequest;
import xyz.lanlevio.gateway.core.atomic.recovery.SignedOutputProbe;
import xyz.lanlevio.gateway.core.swap.MintRestoreClient;
import xyz.lanlevio.gateway.core.swap.MintSwapService;
import xyz.lanlevio.gateway.core.swap.PriorSwapSignedException;
import xyz.lanlevio.gateway.core.swap.SwapRequestBuilder;

/** Builds the pre-swap persistence hook for {@link MintSwapService}: the per-output
 *  secrets, blinding factors and blinded messages of a swap request are stored
 *  against the send before the swap is sent to the mint. */
@Component
public class PreSwapBlindingPersister {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreSwapBlindingPersister.class);

    private final VoucherSendJdbcRepository repository;
    /**
     * The restore client is optional; it is only resolved when prior rows have to be checked.
     */
    private final ObjectProvider<MintRestoreClient> mintRestoreClient;

    @Autowired
    public PreSwapBlindingPersister(VoucherSendJdbcRepository repository,
                                    ObjectProvider<MintRestoreClient> mintRestoreClient) {
        this.repository = repository;
        this.mintRestoreClient = mintRestoreClient;
    }

    /**
     * Build the {@link MintSwapService.PreSwapPersistenceHook} for {@code sendId}.
     *
     * <ul>
     *   <li><b>No prior rows</b> — the outputs are persisted with
     *       {@code persistPreSwapBlinding}.</li>
     *   <li><b>Prior rows exist</b> — the mint is asked, through
     *       {@link MintRestoreClient}, how many of the prior outputs it signed. If none,
     *       the prior rows are replaced under the send's current version. If any, a
     *       {@link PriorSwapSignedException} is thrown. Without a restore client or
     *       mint url an {@link IllegalStateException} is thrown and the prior rows
     *       are kept.</li>
     * </ul>
     */
    public MintSwapService.PreSwapPersistenceHook hookFor(String sendId, String mintUrl) {
        // This is checked when the hook is built, not later when the hook runs.
        if (sendId == null || sendId.isBlank()) {
            throw new IllegalArgumentException("sendId required");
        }
        return swapRequestData -> {
            // Built first, so a blinding/output size mismatch fails before any repository call.
            List<VoucherSendJdbcRepository.PreSwapBlindingOutput> fresh =
                    toBlindingOutputs(swapRequestData);

            List<VoucherSendJdbcRepository.PreSwapBlindingOutput> prior =
                    repository.loadPreSwapBlinding(sendId);

            if (prior.isEmpty()) {
                LOGGER.info("pre_swap_blinding_persist send_id={} outputs={}", sendId, fresh.size());
                repository.persistPreSwapBlinding(sendId, fresh);
                return;
            }

            // The version is read before the mint is asked. The replace is then conditioned on it,
            // so a change to the send in between is not silently overwritten. A missing send fails
            // here.
            int expectedVersion = repository.findById(sendId)
                    .map(VoucherSendJdbcRepository.VoucherSend::version)
                    .orElseThrow(() -> new IllegalStateException(
                            "Send " + sendId + " not found"));
            // Prior reservation exists; the mint decides whether it may be overwritten.
            int signedCount = countSignedByMint(sendId, mintUrl, prior,
                    inputKeysetHex(swapRequestData));
            // Replacement is allowed only if the mint signed none of the prior outputs. A single
            // signed output keeps all the rows.
            if (signedCount == 0) {
                // Mint signed none of the prior rows, so they can be replaced.
                LOGGER.info("pre_swap_blinding_replace send_id={} prior_outputs={}"
                        + " outputs={} reason=mint_signed_none",
                        sendId, prior.size(), fresh.size());
                repository.replacePreSwapBlinding(sendId, prior, fresh, expectedVersion);
                return;
            }
            // Mint signed at least one of the prior rows.
            throw new PriorSwapSignedException(sendId, prior.size(), signedCount);
        };
    }

    /**
     * Asks the mint how many of {@code prior} it has signed. Throws when no
     * {@link MintRestoreClient} or mint url is available, so the prior rows are
     * never overwritten unchecked.
     */
    private int countSignedByMint(
            String sendId,
            String mintUrl,
            List<VoucherSendJdbcRepository.PreSwapBlindingOutput> prior,
            String inputKeysetHex) {
        MintRestoreClient client = mintRestoreClient.getIfAvailable();
        if (client == null || mintUrl == null || mintUrl.isBlank()) {
            throw new IllegalStateException(
                    "Send " + sendId + " has prior pre-swap blinding rows but the mint cannot"
                    + " be asked whether it signed them; keeping them.");
        }
        int signed = SignedOutputProbe.countSigned(client, mintUrl, prior, inputKeysetHex);
        LOGGER.info("pre_swap_blinding_prior_rows_checked send_id={} prior_outputs={}"
                + " signed_by_mint={}", sendId, prior.size(), signed);
        return signed;
    }

    private static String inputKeysetHex(
            xyz.lanlevio.gateway.core.swap.SwapRequestBuilder
                    .SwapRequestData swapRequestData) {
        if (swapRequestData == null
                || swapRequestData.request() == null
                || swapRequestData.request().getInputs() == null
                || swapRequestData.request().getInputs().isEmpty()) {
            return null;
        }
        // Only the first input's keyset is used.
        return swapRequestData.request().getInputs().get(0).getKeySetId();
    }

    /**
     * Joins each output's secret and blinding factor with the {@link BlindedMessage}
     * of the swap request; both lists are matched by index.
     */
    private static List<VoucherSendJdbcRepository.PreSwapBlindingOutput> toBlindingOutputs(
            SwapRequestBuilder.SwapRequestData data) {
        List<SwapRequestBuilder.BlindingData> blinding = data.blindingData();
        PostSwapRequest<?> request = data.request();
        List<BlindedMessage> outputs = request.getBlindedMessages();
        // The rows are paired by list position, so equal sizes are required before indexing.
        if (blinding.size() != outputs.size()) {
            throw new IllegalStateException(
                    "Swap request blinding/outputs size mismatch: blinding=" + blinding.size()
                    + " outputs=" + outputs.size()
                    + " — DefaultSwapRequestBuilder contract broken");
        }
        List<VoucherSendJdbcRepository.PreSwapBlindingOutput> rows = new ArrayList<>(blinding.size());
        for (int i = 0; i < blinding.size(); i++) {
            SwapRequestBuilder.BlindingData bd = blinding.get(i);
            BlindedMessage bm = outputs.get(i);
            String rHex = leftPad64Hex(bd.blindingFactorBytes());
            String bHex = Hex.toHexString(bm.getBlindedMessage().getBytes());
            String keysetHex = bm.getKeySetId() != null ? bm.getKeySetId().toString() : null;
            // The index i records each output's position in the swap request.
            rows.add(new VoucherSendJdbcRepository.PreSwapBlindingOutput(
                    i,
                    bd.amount(),
                    bd.secret(),
                    rHex,
                    bHex,
                    keysetHex));
        }
        return rows;
    }

    private static String leftPad64Hex(byte[] bytes) {
        // Anything other than exactly 32 bytes is rejected, so the stored value is always 64 hex
        // characters.
        if (bytes == null || bytes.length != 32) {
            throw new IllegalStateException(
                    "Blinding factor must be exactly 32 bytes, got "
                    + (bytes == null ? "null" : Integer.toString(bytes.length)));
        }
        return Hex.toHexString(bytes);
    }
}
