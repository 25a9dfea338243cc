// Stand-in for the Cashu mint (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import nostr.crypto.schnorr.Schnorr;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.common.crypto.MintKeySet;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherMetadata;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Refusal;
import stubs.servers.Servers.Reply;

/**
 * A Cashu mint for the unit sat: NUT-01/02 keys and keysets, NUT-03 swap, NUT-04 mint quotes
 * (bolt11, and the voucher-quote extension {@code /v1/mint/quote/voucher}) and minting, NUT-05
 * melt, NUT-07 check state, NUT-09 restore, and the payer refund {@code POST /v1/refund/by-invoice}.
 * Blind signatures are real (one keyset derived from {@code mint.seed}); spent secrets and signed
 * outputs are kept in memory. Inputs are checked as NUT-10 secrets: NUT-11 P2PK witnesses, and
 * voucher issuer signatures and expiry as stubs/cashu signs them (code 90019 / "voucher has
 * expired"). A quote is paid when its invoice is paid on {@link Lightning}; a melt pays at once.
 */
final class Mint implements Servers.Route {

    private static final ObjectMapper JSON = Servers.JSON;
    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());
    private static final HexFormat HEX = HexFormat.of();

    private final Lightning lightning;
    private final MintKeySet keyset;
    private final long quoteExpirySeconds;
    private final Map<String, String> spent = new HashMap<>();
    private final Map<String, BlindSignature> signed = new HashMap<>();
    private final Map<String, Quote> mintQuotes = new HashMap<>();
    private final Map<String, Quote> meltQuotes = new HashMap<>();

    private static final class Quote {
        final String id = UUID.randomUUID().toString();
        final long amount;
        final Lightning.Invoice invoice;
        String state = "UNPAID";

        Quote(long amount, Lightning.Invoice invoice) {
            this.amount = amount;
            this.invoice = invoice;
        }
    }

    Mint(Lightning lightning, Properties settings) {
        this.lightning = lightning;
        this.keyset = new MintKeySet(settings.getProperty("mint.seed"), "sat", 31);
        this.quoteExpirySeconds = Long.parseLong(settings.getProperty("mint.quote-expiry-seconds"));
    }

    @Override
    public Reply handle(Call call) throws Exception {
        synchronized (lightning) {
            if (call.is("GET", "/v1/keys") || call.is("GET", "/v1/keys/*")) {
                if (call.path().startsWith("/v1/keys/") && !call.last().equals(keyset.getId())) {
                    throw new Refusal(400, 12001, "keyset not known");
                }
                return Reply.ok(Map.of("keysets", List.of(keyset.toKeySet())));
            }
            if (call.is("GET", "/v1/keysets")) {
                return Reply.ok(Map.of("keysets", List.of(keyset.toActiveKeySet())));
            }
            if (call.is("POST", "/v1/mint/quote/bolt11") || call.is("POST", "/v1/mint/quote/voucher")) {
                return Reply.ok(mintQuote(call.json()));
            }
            if (call.is("GET", "/v1/mint/quote/bolt11/*") || call.is("GET", "/v1/mint/quote/voucher/*")) {
                return Reply.ok(view(quote(mintQuotes, call.last())));
            }
            if (call.is("POST", "/v1/mint/bolt11")) {
                return Reply.ok(mint(call.json()));
            }
            if (call.is("POST", "/v1/melt/quote/bolt11")) {
                return Reply.ok(meltQuote(call.json()));
            }
            if (call.is("GET", "/v1/melt/quote/bolt11/*")) {
                return Reply.ok(view(quote(meltQuotes, call.last())));
            }
            if (call.is("POST", "/v1/melt/bolt11")) {
                return Reply.ok(melt(call.json()));
            }
            if (call.is("POST", "/v1/swap")) {
                return Reply.ok(swap(call.json()));
            }
            if (call.is("POST", "/v1/checkstate")) {
                return Reply.ok(checkState(call.json()));
            }
            if (call.is("POST", "/v1/restore")) {
                return Reply.ok(restore(call.json()));
            }
            if (call.is("POST", "/v1/refund/by-invoice")) {
                return Reply.ok(refund(call.json()));
            }
            throw Servers.notFound(call);
        }
    }

    // ---- NUT-04

    private ObjectNode mintQuote(JsonNode body) {
        requireSat(body);
        long amount = body.path("amount").asLong();
        Quote[] holder = new Quote[1];
        Lightning.Invoice invoice = lightning.create(amount * 1000, "mint quote", quoteExpirySeconds,
                paid -> holder[0].state = "PAID");
        holder[0] = new Quote(amount, invoice);
        mintQuotes.put(holder[0].id, holder[0]);
        return view(holder[0]);
    }

    private ObjectNode mint(JsonNode body) {
        Quote quote = quote(mintQuotes, body.path("quote").asText());
        if ("ISSUED".equals(quote.state)) {
            throw new Refusal(400, 20002, "quote already issued");
        }
        if (!"PAID".equals(quote.state)) {
            throw new Refusal(400, 20001, "quote not paid");
        }
        List<BlindedMessage> outputs = list(body.get("outputs"), new TypeReference<>() { });
        if (sum(outputs) != quote.amount) {
            throw new Refusal(400, 11002, "outputs (" + sum(outputs) + ") do not match the quote amount " + quote.amount);
        }
        List<BlindSignature> signatures = sign(outputs);
        quote.state = "ISSUED";
        return signatures(signatures);
    }

    // ---- NUT-05

    private ObjectNode meltQuote(JsonNode body) {
        requireSat(body);
        Lightning.Invoice invoice = lightning.find(body.path("request").asText(null));
        // Real mints add a Lightning fee_reserve on top of the amount; this stub quotes the
        // invoice's msat rounded up to whole sats (1500 msat quotes 2 sat) and a fee_reserve of 0.
        Quote quote = new Quote((invoice.msat + 999) / 1000, invoice);
        meltQuotes.put(quote.id, quote);
        return view(quote);
    }

    private ObjectNode melt(JsonNode body) {
        Quote quote = quote(meltQuotes, body.path("quote").asText());
        // A real melt can stay PENDING while the payment routes; here it goes from UNPAID straight
        // to PAID, since Lightning.pay settles at once.
        if (!"UNPAID".equals(quote.state)) {
            throw new Refusal(400, 20006, "melt quote already " + quote.state);
        }
        List<Proof<Secret>> inputs = list(body.get("inputs"), new TypeReference<>() { });
        List<String> ys = checkInputs(inputs);
        if (sum(inputs) < quote.amount) {
            throw new Refusal(400, 11002, "inputs (" + sum(inputs) + ") do not cover " + quote.amount);
        }
        lightning.pay(quote.invoice, null);
        spend(inputs, ys);
        quote.state = "PAID";
        ObjectNode view = view(quote);
        // NUT-05 with NUT-08 returns change signatures for blank outputs when the inputs exceed
        // amount plus fees; this stub ignores any outputs, keeps the surplus and always sends an
        // empty change list.
        view.putArray("change");
        return view;
    }

    // ---- NUT-03, NUT-07, NUT-09

    private ObjectNode swap(JsonNode body) {
        List<Proof<Secret>> inputs = list(body.get("inputs"), new TypeReference<>() { });
        List<BlindedMessage> outputs = list(body.get("outputs"), new TypeReference<>() { });
        List<String> ys = checkInputs(inputs);
        if (sum(inputs) != sum(outputs)) {
            throw new Refusal(400, 11002, "inputs (" + sum(inputs) + ") and outputs (" + sum(outputs) + ") differ");
        }
        List<BlindSignature> signatures = sign(outputs);
        spend(inputs, ys);
        return signatures(signatures);
    }

    private ObjectNode checkState(JsonNode body) {
        ObjectNode out = JSON.createObjectNode();
        ArrayNode states = out.putArray("states");
        // NUT-07 also has a PENDING state; this stub answers only UNSPENT or SPENT.
        for (JsonNode y : body.path("Ys")) {
            String witness = spent.get(y.asText());
            ObjectNode state = states.addObject().put("Y", y.asText()).put("state", witness == null ? "UNSPENT" : "SPENT");
            if (witness != null && !witness.isEmpty()) {
                state.put("witness", witness);
            }
        }
        return out;
    }

    private ObjectNode restore(JsonNode body) {
        List<BlindedMessage> known = new ArrayList<>();
        List<BlindSignature> signatures = new ArrayList<>();
        for (BlindedMessage output : list(body.get("outputs"), new TypeReference<List<BlindedMessage>>() { })) {
            BlindSignature signature = signed.get(String.valueOf(output.getBlindedMessage()));
            if (signature != null) {
                known.add(output);
                signatures.add(signature);
            }
        }
        ObjectNode out = JSON.createObjectNode();
        out.set("outputs", JSON.valueToTree(known));
        out.set("signatures", JSON.valueToTree(signatures));
        out.set("promises", JSON.valueToTree(signatures));
        return out;
    }

    /** Gives a paid, not yet minted quote's amount back to whoever paid its invoice. */
    private ObjectNode refund(JsonNode body) {
        String hash = body.path("payment_hash").asText();
        Quote quote = mintQuotes.values().stream().filter(q -> q.invoice.paymentHash.equals(hash)).findFirst()
                .orElseThrow(() -> new Refusal(404, null, "no mint quote for that payment hash"));
        if (!"PAID".equals(quote.state)) {
            throw new Refusal(409, null, "quote is " + quote.state + ", nothing to refund");
        }
        lightning.refund(quote.invoice);
        // NUT-04 quote states are UNPAID, PAID and ISSUED; REFUNDED exists only in this stub, and
        // mint() then refuses the quote as not paid (20001).
        quote.state = "REFUNDED";
        return view(quote);
    }

    // ---- checks and signing

    /** Each input's Y, after checking it is well signed, unspent, not repeated and its conditions are met. */
    private List<String> checkInputs(List<Proof<Secret>> inputs) {
        if (inputs.isEmpty()) {
            throw new Refusal(400, 11002, "no inputs");
        }
        List<String> ys = new ArrayList<>();
        for (Proof<Secret> proof : inputs) {
            String secret = String.valueOf(proof.getSecret());
            String y = SecretUtil.toYFromString(secret);
            if (ys.contains(y)) {
                throw new Refusal(400, 11007, "duplicate inputs");
            }
            if (spent.containsKey(y)) {
                throw new Refusal(400, 11001, "Token already spent.");
            }
            if (!keyset.getId().equals(proof.getKeySetId())) {
                throw new Refusal(400, 12001, "keyset not known: " + proof.getKeySetId());
            }
            if (!keyset.verify(proof)) {
                throw new Refusal(400, 10003, "proof could not be verified");
            }
            checkConditions(secret, proof.getWitness());
            ys.add(y);
        }
        return ys;
    }

    private void checkConditions(String secret, String witness) {
        if (!secret.startsWith("[")) {
            return;
        }
        WellKnownSecret condition;
        try {
            condition = (WellKnownSecret) SecretUtil.toSecret(secret);
        } catch (IllegalArgumentException plainSecret) {
            return;
        }
        switch (condition.getKind()) {
            case VOUCHER -> checkVoucher(condition.getData());
            case P2PK_VOUCHER -> {
                if (VoucherMetadata.issuerSignature(condition) != null && !VoucherSignatureService.verify(condition)) {
                    throw new Refusal(400, 90019, "voucher_signature_invalid: voucher issuer signature verification failed");
                }
                String expiresAt = tag(condition, "expires_at");
                if (expiresAt != null && Long.parseLong(expiresAt) > 0
                        && Long.parseLong(expiresAt) <= System.currentTimeMillis() / 1000) {
                    throw new Refusal(400, 90020, "voucher has expired");
                }
                checkP2pk(condition, secret, witness);
            }
            case P2PK -> checkP2pk(condition, secret, witness);
            default -> throw new Refusal(400, 10003, "spending condition " + condition.getKind() + " not supported");
        }
    }

    /** A VOUCHER secret's data: the signed voucher as CBOR, as the codecs write it. */
    private static void checkVoucher(byte[] data) {
        SignedVoucher voucher;
        try {
            Map<String, Object> v = CBOR.readValue(data, new TypeReference<>() { });
            VoucherSecret terms = VoucherSecret.builder()
                    .voucherId(UUID.fromString((String) v.get("voucherId"))).issuerId((String) v.get("issuerId"))
                    .unit((String) v.get("unit")).faceValue(v.get("faceValue") instanceof Number n ? n.longValue() : null)
                    .expiresAt(v.get("expiresAt") instanceof Number n ? n.longValue() : null).memo((String) v.get("memo"))
                    .backingStrategy((String) v.get("backingStrategy"))
                    .issuanceRatio(v.get("issuanceRatio") instanceof Number n ? n.doubleValue() : 1.0)
                    .faceDecimals(v.get("faceDecimals") instanceof Number n ? n.intValue() : 0)
                    .merchantMetadata((String) v.get("merchantMetadata")).issuanceWarrant((String) v.get("issuanceWarrant"))
                    .nonce((String) v.get("nonce")).build();
            voucher = new SignedVoucher(terms, HEX.parseHex((String) v.get("issuerSignature")), (String) v.get("issuerPublicKey"));
        } catch (Exception unreadable) {
            throw new Refusal(400, 90019, "voucher_signature_invalid: unreadable signed voucher");
        }
        if (!voucher.verify()) {
            throw new Refusal(400, 90019, "voucher_signature_invalid: voucher issuer signature verification failed");
        }
        if (voucher.isExpired()) {
            throw new Refusal(400, 90020, "voucher has expired");
        }
    }

    /** NUT-11: n_sigs of the lock keys (data and pubkeys) signed SHA-256(secret); after locktime the refund keys, or anyone. */
    private static void checkP2pk(WellKnownSecret condition, String secret, String witness) {
        List<String> signatures = witness == null || witness.isBlank() ? List.of() : Witness.fromString(witness).getSignatures();
        byte[] message = Lightning.sha256(secret.getBytes(StandardCharsets.UTF_8));
        List<String> keys = new ArrayList<>(condition.getData() == null ? List.of() : List.of(HEX.formatHex(condition.getData())));
        keys.addAll(tags(condition, "pubkeys"));
        String nSigs = tag(condition, "n_sigs");
        // NUT-11's sigflag SIG_ALL also requires signatures over the outputs; this stub never
        // reads sigflag and checks only the input's own witness against the SHA-256 of its secret.
        if (signers(keys, signatures, message) >= (nSigs == null ? 1 : Integer.parseInt(nSigs))) {
            return;
        }
        String locktime = tag(condition, "locktime");
        if (locktime != null && Long.parseLong(locktime) <= System.currentTimeMillis() / 1000) {
            List<String> refund = tags(condition, "refund");
            String nRefund = tag(condition, "n_sigs_refund");
            if (refund.isEmpty() || signers(refund, signatures, message) >= (nRefund == null ? 1 : Integer.parseInt(nRefund))) {
                return;
            }
        }
        throw new Refusal(400, 10003, "no valid p2pk signature for input");
    }

    private static long signers(List<String> keys, List<String> signatures, byte[] message) {
        return keys.stream().distinct().filter(key -> signatures.stream().anyMatch(sig -> {
            try {
                byte[] k = HEX.parseHex(key);
                return Schnorr.verify(message, k.length == 33 ? java.util.Arrays.copyOfRange(k, 1, 33) : k, HEX.parseHex(sig));
            } catch (Exception invalid) {
                return false;
            }
        })).count();
    }

    private static String tag(WellKnownSecret secret, String key) {
        List<String> values = tags(secret, key);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> tags(WellKnownSecret secret, String key) {
        List<Object> values = secret.getTagValues(key);
        return values == null ? List.of() : values.stream().map(String::valueOf).toList();
    }

    /** Signs every output or none: a refusal for an unknown keyset, an amount without a key, a repeated B_. */
    private List<BlindSignature> sign(List<BlindedMessage> outputs) {
        if (outputs.isEmpty()) {
            throw new Refusal(400, 11002, "no outputs");
        }
        Set<String> seen = new HashSet<>();
        List<BlindSignature> signatures = new ArrayList<>();
        for (BlindedMessage output : outputs) {
            String b = String.valueOf(output.getBlindedMessage());
            if (!seen.add(b) || signed.containsKey(b)) {
                throw new Refusal(400, 10002, "blinded message already signed");
            }
            if (output.getKeySetId() == null || !keyset.getId().equals(output.getKeySetId().toString())) {
                throw new Refusal(400, 12001, "keyset not known: " + output.getKeySetId());
            }
            try {
                signatures.add(keyset.sign(output));
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, 10001, "cannot sign output: " + e.getMessage());
            }
        }
        for (int i = 0; i < outputs.size(); i++) {
            signed.put(String.valueOf(outputs.get(i).getBlindedMessage()), signatures.get(i));
        }
        return signatures;
    }

    private void spend(List<Proof<Secret>> inputs, List<String> ys) {
        for (int i = 0; i < inputs.size(); i++) {
            String witness = inputs.get(i).getWitness();
            spent.put(ys.get(i), witness == null ? "" : witness);
        }
    }

    // ---- bodies

    private ObjectNode view(Quote quote) {
        ObjectNode view = JSON.createObjectNode()
                .put("quote", quote.id).put("request", quote.invoice.bolt11).put("amount", quote.amount)
                .put("unit", "sat").put("state", quote.state).put("expiry", quote.invoice.expiresAt)
                .put("paid", !"UNPAID".equals(quote.state));
        if (meltQuotes.containsKey(quote.id)) {
            view.put("fee_reserve", 0);
            view.put("payment_preimage", "PAID".equals(quote.state) ? quote.invoice.preimage : null);
        }
        return view;
    }

    private static ObjectNode signatures(List<BlindSignature> signatures) {
        ObjectNode out = JSON.createObjectNode();
        out.set("signatures", JSON.valueToTree(signatures));
        return out;
    }

    private static Quote quote(Map<String, Quote> quotes, String id) {
        Quote quote = quotes.get(id);
        if (quote == null) {
            throw new Refusal(404, 20004, "quote not found");
        }
        return quote;
    }

    private static void requireSat(JsonNode body) {
        if (!"sat".equals(body.path("unit").asText("sat"))) {
            throw new Refusal(400, 11005, "unit not supported: " + body.path("unit").asText());
        }
    }

    private static <T> List<T> list(JsonNode node, TypeReference<List<T>> type) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        try {
            return JSON.convertValue(node, type);
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, null, "malformed request: " + e.getMessage());
        }
    }

    private static long sum(List<?> items) {
        return items.stream().mapToLong(item -> item instanceof Proof<?> p ? p.getAmount() : ((BlindedMessage) item).getAmount()).sum();
    }
}
