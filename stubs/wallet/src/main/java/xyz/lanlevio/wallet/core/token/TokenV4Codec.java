// Stand-in for the wallet library (xyz.lanlevio.wallet.core.token): see the README's stubs section.
package xyz.lanlevio.wallet.core.token;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

/**
 * NUT-00 V4 tokens: {@code cashuB} + base64url(CBOR {m, u, t:[{i, p:[{a, s, c, d:{e, s, r}}]}]}).
 * Decoding also reads V3 ({@code cashuA}, base64url JSON).
 */
public class TokenV4Codec implements TokenCodec {

    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HexFormat HEX = HexFormat.of();

    @Override
    public String encode(TokenEnvelope envelope) {
        Map<String, List<Map<String, Object>>> byKeyset = new LinkedHashMap<>();
        for (TokenEnvelope.TokenProof p : envelope.proofs()) {
            Map<String, Object> proof = new LinkedHashMap<>();
            proof.put("a", p.amount());
            proof.put("s", new String(p.secret(), StandardCharsets.UTF_8));
            proof.put("c", HEX.parseHex(p.cHex()));
            if (p.hasDLEQ()) {
                Map<String, Object> dleq = new LinkedHashMap<>();
                dleq.put("e", HEX.parseHex(p.dleq().e()));
                dleq.put("s", HEX.parseHex(p.dleq().s()));
                if (p.dleq().hasBlindingFactor()) {
                    dleq.put("r", HEX.parseHex(p.dleq().r()));
                }
                proof.put("d", dleq);
            }
            byKeyset.computeIfAbsent(p.keysetId(), k -> new ArrayList<>()).add(proof);
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        byKeyset.forEach((id, proofs) -> {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("i", HEX.parseHex(id));
            group.put("p", proofs);
            groups.add(group);
        });
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("m", envelope.mintUrl());
        token.put("u", envelope.unit());
        token.put("t", groups);
        try {
            return "cashuB" + Base64.getUrlEncoder().withoutPadding().encodeToString(CBOR.writeValueAsBytes(token));
        } catch (IOException e) {
            throw new IllegalStateException("token encoding failed", e);
        }
    }

    @Override
    public TokenEnvelope decode(String token) {
        if (token == null) {
            throw new TokenDecodingException("token is null");
        }
        String t = token.trim();
        if (t.startsWith("cashu:")) {
            t = t.substring("cashu:".length());
        }
        try {
            if (t.startsWith("cashuB")) {
                return decodeV4(CBOR.readTree(base64Url(t.substring(6))));
            }
            if (t.startsWith("cashuA")) {
                return decodeV3(JSON.readTree(base64Url(t.substring(6))));
            }
        } catch (IOException | RuntimeException e) {
            throw new TokenDecodingException("malformed token: " + e.getMessage(), e);
        }
        throw new TokenDecodingException("not a cashu token (expected a cashuB or cashuA prefix)");
    }

    private static TokenEnvelope decodeV4(JsonNode root) throws IOException {
        List<TokenEnvelope.TokenProof> proofs = new ArrayList<>();
        for (JsonNode group : required(root, "t")) {
            String keysetId = HEX.formatHex(required(group, "i").binaryValue());
            for (JsonNode p : required(group, "p")) {
                TokenEnvelope.DLEQData dleq = null;
                JsonNode d = p.get("d");
                if (d != null && d.has("e") && d.has("s")) {
                    dleq = new TokenEnvelope.DLEQData(HEX.formatHex(d.get("e").binaryValue()),
                            HEX.formatHex(d.get("s").binaryValue()),
                            d.hasNonNull("r") ? HEX.formatHex(d.get("r").binaryValue()) : null);
                }
                proofs.add(new TokenEnvelope.TokenProof(required(p, "a").asInt(), HEX.formatHex(required(p, "c").binaryValue()),
                        required(p, "s").asText().getBytes(StandardCharsets.UTF_8), keysetId, dleq));
            }
        }
        return new TokenEnvelope(required(root, "m").asText(), root.hasNonNull("u") ? root.get("u").asText() : "sat", proofs);
    }

    private static TokenEnvelope decodeV3(JsonNode root) {
        JsonNode entries = required(root, "token");
        if (entries.isEmpty()) {
            throw new TokenDecodingException("token has no entries");
        }
        String mint = required(entries.get(0), "mint").asText();
        List<TokenEnvelope.TokenProof> proofs = new ArrayList<>();
        for (JsonNode entry : entries) {
            if (!mint.equals(required(entry, "mint").asText())) {
                throw new TokenDecodingException("multi-mint V3 tokens are not supported");
            }
            for (JsonNode p : required(entry, "proofs")) {
                JsonNode d = p.get("dleq");
                TokenEnvelope.DLEQData dleq = d != null && d.has("e") && d.has("s")
                        ? new TokenEnvelope.DLEQData(d.get("e").asText(), d.get("s").asText(),
                                d.hasNonNull("r") ? d.get("r").asText() : null)
                        : null;
                proofs.add(new TokenEnvelope.TokenProof(required(p, "amount").asInt(), required(p, "C").asText(),
                        required(p, "secret").asText().getBytes(StandardCharsets.UTF_8), required(p, "id").asText(), dleq));
            }
        }
        return new TokenEnvelope(mint, root.hasNonNull("unit") ? root.get("unit").asText() : "sat", proofs);
    }

    private static JsonNode required(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        if (value == null || value.isNull()) {
            throw new TokenDecodingException("token field '" + field + "' is missing");
        }
        return value;
    }

    private static byte[] base64Url(String s) {
        return Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').replace("=", ""));
    }
}
