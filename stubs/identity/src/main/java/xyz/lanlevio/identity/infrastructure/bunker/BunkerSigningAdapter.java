// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
// Instead of asking a NIP-46 remote signer, this signs and encrypts with the keys the in-process bunker holds.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nostr.crypto.nip44.Nip44;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.impl.GenericEvent;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/** BIP-340 event signing, NIP-04 and NIP-44 (v2, nostr-java's) encryption with a bunker key. */
public class BunkerSigningAdapter implements SigningPort {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    private final String clientPrivateKey;

    /** The timeouts are those of a remote signer; nothing here waits on one. */
    public BunkerSigningAdapter(String clientPrivateKey, Duration connectTimeout, Duration requestTimeout) {
        this.clientPrivateKey = clientPrivateKey;
    }

    private byte[] secretKey(BunkerIdentity identity) {
        return NsecBunkerAdminClient.connect(null, clientPrivateKey).secretKey(identity.getPublicKey())
                .orElseThrow(() -> new IdentityException(
                        "Key '" + identity.getKeyName() + "' is not held by the bunker"));
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    @Override
    public CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event) {
        return CompletableFuture.supplyAsync(() -> {
            String id = GenericEvent.computeId(identity.getPublicKey().toHex(), event.createdAt(), event.kind(),
                    event.tags().stream().map(Tag::values).toList(), event.content());
            try {
                return new SignedEventResult(id,
                        HEX.formatHex(Schnorr.sign(HEX.parseHex(id), secretKey(identity), random(32))));
            } catch (Exception e) {
                throw new IdentityException("Signing failed: " + e.getMessage(), e);
            }
        });
    }

    /** x coordinate of the ECDH point of our secret key and the peer's x-only key. */
    private byte[] sharedX(BunkerIdentity identity, String peerPubkey) {
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(HEX.parseHex(peerPubkey), 0, compressed, 1, 32);
        return CURVE.getCurve().decodePoint(compressed).multiply(new BigInteger(1, secretKey(identity)))
                .normalize().getAffineXCoord().getEncoded();
    }

    @Override
    public CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        return CompletableFuture.supplyAsync(() -> crypt(() -> {
            byte[] iv = random(16);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedX(identity, recipientPubkey), "AES"),
                    new IvParameterSpec(iv));
            Base64.Encoder b64 = Base64.getEncoder();
            return b64.encodeToString(aes.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)))
                    + "?iv=" + b64.encodeToString(iv);
        }));
    }

    @Override
    public CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        return CompletableFuture.supplyAsync(() -> crypt(() -> {
            String[] parts = ciphertext.split("\\?iv=");
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sharedX(identity, senderPubkey), "AES"),
                    new IvParameterSpec(Base64.getDecoder().decode(parts[1])));
            return new String(aes.doFinal(Base64.getDecoder().decode(parts[0])), StandardCharsets.UTF_8);
        }));
    }

    @Override
    public CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext) {
        return CompletableFuture.supplyAsync(
                () -> crypt(() -> Nip44.encrypt(plaintext, conversationKey(identity, recipientPubkey))));
    }

    @Override
    public CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        return CompletableFuture.supplyAsync(
                () -> crypt(() -> Nip44.decrypt(ciphertext, conversationKey(identity, senderPubkey))));
    }

    private byte[] conversationKey(BunkerIdentity identity, String peerPubkey) {
        return Nip44.conversationKey(secretKey(identity), HEX.parseHex(peerPubkey));
    }

    private interface CryptoCall {
        String run() throws Exception;
    }

    private static String crypt(CryptoCall call) {
        try {
            return call.run();
        } catch (IdentityException e) {
            throw e;
        } catch (Exception e) {
            throw new IdentityException("Encryption failed: " + e.getMessage(), e);
        }
    }

    @Override
    public CompletableFuture<String> getPublicKey(BunkerIdentity identity) {
        return CompletableFuture.completedFuture(identity.getPublicKey().toHex());
    }

    @Override
    public CompletableFuture<String> ping(BunkerIdentity identity) {
        return CompletableFuture.completedFuture("pong");
    }
}
