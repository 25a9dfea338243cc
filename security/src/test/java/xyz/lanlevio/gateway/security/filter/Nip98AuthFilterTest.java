/*
 * Checks NIP-98 sign-in end to end with real keys. signedEvent builds a base64 kind-27235 event
 * for POST BASE+PATH whose payload tag is the SHA-256 of the body. run passes it through the
 * filter with a chain that records the pubkey found in SecurityContext. One filter instance serves
 * all three runs in order, so the replay refusal rests on the filter keeping state from the first
 * accepted request.
 */
package xyz.lanlevio.gateway.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import xyz.lanlevio.gateway.security.auth.SecurityContext;

class Nip98AuthFilterTest {

    private static final HexFormat HEX = HexFormat.of();
    private static final String BASE = "https://gw.test";
    private static final String PATH = "/api/v1/portal/vouchers";
    private static final String BODY = "{\"face_value\":500}";

    /**
     * Only paths under /api/v1/portal/ are guarded here. BASE is given to the filter, and
     * signedEvent writes BASE+PATH into the u tag, so the two must stay in step.
     */
    private final Nip98AuthFilter filter =
            new Nip98AuthFilter(new ObjectMapper().findAndRegisterModules(), Set.of("/api/v1/portal/"), Set.of(), BASE);

    @Test
    void acceptsSignedRequestAndRefusesTamperedBodyAndReplay() throws Exception {
        byte[] secKey = Schnorr.generatePrivateKey();
        String pubkey = HEX.formatHex(Schnorr.genPubKey(secKey));
        // The header is the scheme "Nostr " followed by the base64 of the event JSON.
        String header = "Nostr " + signedEvent(secKey, pubkey, BODY);

        AtomicReference<String> seenPubkey = new AtomicReference<>();
        MockHttpServletResponse ok = run(header, BODY, seenPubkey);
        assertEquals(200, ok.getStatus());
        // The chain ran, and SecurityContext held the signer's hex pubkey while it did.
        assertEquals(pubkey, seenPubkey.get());

        // This event still hashes the 500 body into its payload tag, so sending 50000 makes the
        // tag disagree with the body.
        String fresh = "Nostr " + signedEvent(secKey, pubkey, BODY);
        // The value is reset so that a null after the call proves the chain was never reached.
        seenPubkey.set(null);
        MockHttpServletResponse tampered = run(fresh, "{\"face_value\":50000}", seenPubkey);
        assertEquals(401, tampered.getStatus());
        assertNull(seenPubkey.get());

        // The header already accepted is sent again with its matching body, so only the earlier
        // use can explain a 401.
        MockHttpServletResponse replayed = run(header, BODY, seenPubkey);
        assertEquals(401, replayed.getStatus());
        assertNull(seenPubkey.get());
    }

    private MockHttpServletResponse run(String authorization, String body, AtomicReference<String> seen)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", PATH);
        request.addHeader("Authorization", authorization);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response,
                (req, res) -> seen.set(SecurityContext.getCurrentNostrPubkey().orElse(null)));
        return response;
    }

    /** Builds a NIP-98 event by hand: id = sha256 of the NIP-01 array, BIP-340 signature over it. */
    private static String signedEvent(byte[] secKey, String pubkey, String body) throws Exception {
        // created_at is in epoch seconds and is taken at call time, so the event is current when
        // run sends it.
        long createdAt = Instant.now().getEpochSecond();
        String payload = HEX.formatHex(sha256(body.getBytes(StandardCharsets.UTF_8)));
        String tags = "[[\"u\",\"" + BASE + PATH + "\"],[\"method\",\"POST\"],[\"payload\",\"" + payload + "\"]]";
        // This is the NIP-01 id input [0,pubkey,created_at,kind,tags,content] without spaces. Kind
        // 27235, the tags and the empty content must equal the event fields below, or the id is
        // not the hash of that event.
        String serialized = "[0,\"" + pubkey + "\"," + createdAt + ",27235," + tags + ",\"\"]";
        byte[] id = sha256(serialized.getBytes(StandardCharsets.UTF_8));
        // These are 32 random bytes of auxiliary data for the BIP-340 signature.
        byte[] aux = new byte[32];
        new java.security.SecureRandom().nextBytes(aux);
        String sig = HEX.formatHex(Schnorr.sign(id, secKey, aux));
        String event = "{\"id\":\"" + HEX.formatHex(id) + "\",\"pubkey\":\"" + pubkey + "\",\"created_at\":"
                + createdAt + ",\"kind\":27235,\"tags\":" + tags + ",\"content\":\"\",\"sig\":\"" + sig + "\"}";
        return Base64.getEncoder().encodeToString(event.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
