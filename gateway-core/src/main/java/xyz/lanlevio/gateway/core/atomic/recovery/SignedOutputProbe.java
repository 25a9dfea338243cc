package xyz.lanlevio.gateway.core.atomic.recovery;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse;
import xyz.lanlevio.gateway.core.atomic.service.VoucherSendJdbcRepository;
import xyz.lanlevio.gateway.core.swap.MintRestoreClient;

/**
 * Shared building of the NUT-09 {@code POST /v1/restore} request for a set of
 * {@code (keyset, blindedMessage)} pairs, and a probe that counts how many of them the mint has signed.
 */
public final class SignedOutputProbe {

    /**
     * This is a static helper only, so it cannot be instantiated.
     */
    private SignedOutputProbe() {}

    /**
     * Build a NUT-09 restore request over the given blinding rows, in input order.
     *
     * @param fallbackKeysetHex keyset id used for rows that carry none (a null {@code keysetId}).
     *                          Pass null to fail on a keyset-less row instead.
     * @throws IllegalArgumentException if {@code rows} is empty, or a row has no keyset id and no fallback.
     */
    public static PostRestoreRequest restoreRequest(List<VoucherSendJdbcRepository.PreSwapBlindingOutput> rows,
                                                    String fallbackKeysetHex) {
        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("no blinding rows to probe");
        }
        // Outputs follow row order, so the request lists the messages in the same order as the
        // input rows.
        List<BlindedMessage> outputs = new ArrayList<>(rows.size());
        for (VoucherSendJdbcRepository.PreSwapBlindingOutput row : rows) {
            // A row's own keyset id wins over the fallback, even when it is blank, so a blank row
            // keyset throws below whether or not a fallback is given.
            String ks = row.keysetId() != null ? row.keysetId() : fallbackKeysetHex;
            if (ks == null || ks.isBlank()) {
                throw new IllegalArgumentException("no keyset for blinding row " + row.outputIndex());
            }
            outputs.add(BlindedMessage.builder()
                    .amount((int) row.amount())
                    .keySetId(KeysetId.fromString(ks))
                    .blindedMessage(PublicKey.fromBytes(Hex.decode(row.blindedMessageHex()), false))
                    .build());
        }
        return new PostRestoreRequest(outputs);
    }

    /**
     * Probe the mint and count how many of the given outputs it returns signatures for;
     * {@code 0} when the response or its signature list is missing.
     */
    public static int countSigned(MintRestoreClient client, String mintUrl,
                                  List<VoucherSendJdbcRepository.PreSwapBlindingOutput> rows,
                                  String fallbackKeysetHex) {
        PostRestoreResponse response = client.restore(mintUrl, restoreRequest(rows, fallbackKeysetHex));
        // The result is the size of the returned signature list, not a match against the rows
        // sent. A null response or a null list gives 0.
        return (response == null || response.getBlindSignatures() == null) ? 0 : response.getBlindSignatures().size();
    }
}
