// Stand-in for the wallet library (xyz.lanlevio.wallet.nip60): see the README's stubs section.
package xyz.lanlevio.wallet.nip60;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;

/**
 * Builds and publishes NIP-60 token events: kind {@value #KIND_TOKEN}, content NIP-44 encrypted to self
 * {@code {"mint":url,"proofs":[{"id","amount","secret","C"}]}}, tag {@code ["a","37375:<pubkey>:<d>"]}.
 */
public class Nip60ProofPublisher {

    public static final int KIND_TOKEN = 7375;
    public static final int KIND_WALLET = 37375;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final NostrGatewayService gateway;
    private final Nip60EncryptionService encryption;

    public Nip60ProofPublisher(NostrGatewayService gateway, Nip60EncryptionService encryption) {
        this.gateway = gateway;
        this.encryption = encryption;
    }

    /** A signed token event holding the proofs ({@code id, amount, secret, C} maps). */
    public NostrEvent buildTokenEvent(String mintUrl, List<Map<String, Object>> proofs, String walletDTag,
                                      String privateKeyHex, String publicKeyHex) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("mint", mintUrl);
        content.put("proofs", proofs);
        String json;
        try {
            json = MAPPER.writeValueAsString(content);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        return NostrEvent.sign(privateKeyHex, KIND_TOKEN, encryption.encryptToSelf(privateKeyHex, publicKeyHex, json),
                Instant.now(), List.of(List.of("a", KIND_WALLET + ":" + publicKeyHex + ":" + walletDTag)));
    }

    /** Returns the relays that accepted the event (the gateway's relays when {@code relayUrls} is empty). */
    public List<String> publish(NostrEvent event, List<String> relayUrls) {
        return gateway.publish(event, relayUrls);
    }
}
