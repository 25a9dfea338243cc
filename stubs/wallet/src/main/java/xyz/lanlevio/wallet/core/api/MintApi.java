// Stand-in for the wallet library (xyz.lanlevio.wallet.core.api): see the README's stubs section.
package xyz.lanlevio.wallet.core.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapResponse;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse;

/**
 * The Cashu mint's HTTP API. A mint refusal is a {@link MintApiException} whose message keeps the
 * mint's error code and detail ({@code mint_error_code=11001 ...}).
 */
public interface MintApi {

    /** NUT-04: a bolt11 mint quote. */
    MintQuote quoteMint(String mintUrl, String unit, long amount);

    /** The mint's voucher-quote extension: a mint quote to back a voucher. */
    MintQuote quoteVoucherMint(String mintUrl, String unit, long amount);

    boolean mintQuotePaid(String mintUrl, String unit, String quoteId);

    boolean voucherQuotePaid(String mintUrl, String unit, String quoteId);

    /** NUT-02. */
    GetActiveKeySetsResponse activeKeysets(String mintUrl);

    /** NUT-01: the keys of one keyset. */
    GetKeySetsResponse keyset(String mintUrl, String keysetId);

    /** NUT-07. */
    PostCheckStateResponse check(String mintUrl, PostCheckStateRequest request);

    /** NUT-03. */
    PostSwapResponse swap(String mintUrl, PostSwapRequest<?> request);

    /** NUT-03 on wire JSON: inputs (proofs) for outputs (blinded messages); returns the response body. */
    JsonNode swapProofs(String mintUrl, ArrayNode inputs, ArrayNode outputs);

    /** NUT-04: mints the outputs of a paid quote; returns the response body. */
    JsonNode mintProofs(String mintUrl, String quoteId, ArrayNode outputs);

    /** NUT-05: a bolt11 melt quote; returns the response body. */
    JsonNode quoteMelt(String mintUrl, String unit, String invoice);

    /** NUT-05: pays a melt quote with the inputs; returns the response body. */
    JsonNode meltProofs(String mintUrl, String quoteId, ArrayNode inputs);

    /** NUT-09: signatures the mint already gave for these outputs; returns the response body. */
    JsonNode restore(String mintUrl, ArrayNode outputs);

    /** A mint quote: its id and the raw NUT-04 JSON (with {@code request} and {@code expiry}). */
    record MintQuote(String quoteId, String rawJson) {
    }
}
