// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
// Instead of asking a NIP-46 remote signer, this signs and encrypts with the keys the in-process bunker holds.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nostr.crypto.schnorr.Schnorr;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/** BIP-340 event signing, NIP-04 and NIP-44 (v2) encryption with a bunker key. */
public class BunkerSigningAdapter implements SigningPort {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    private final String clientPrivateKey;
    private final Duration connectTimeout;
    private final Duration requestTimeout;

    public BunkerSigningAdapter(String clientPrivateKey, Duration connectTimeout, Duration requestTimeout) {
        this.clientPrivateKey = clientPrivateKey;
        this.connectTimeout = connectTimeout;
        this.requestTimeout = requestTimeout;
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
            NostrEvent own = new NostrEvent(null, identity.getPublicKey().toHex(), event.createdAt(), event.kind(),
                    event.tags(), event.content(), null);
            String id = own.computeId();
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
        return CompletableFuture.supplyAsync(() -> crypt(() -> {
            byte[] nonce = random(32);
            byte[] keys = messageKeys(conversationKey(identity, recipientPubkey), nonce);
            byte[] text = plaintext.getBytes(StandardCharsets.UTF_8);
            if (text.length < 1 || text.length > 65535) {
                throw new IdentityException("NIP-44 plaintext must be 1 to 65535 bytes");
            }
            ByteBuffer padded = ByteBuffer.allocate(2 + paddedLength(text.length));
            padded.putShort((short) text.length).put(text);
            byte[] cipherText = chacha(keys, padded.array());
            byte[] mac = hmac(Arrays.copyOfRange(keys, 44, 76), nonce, cipherText);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(1 + 32 + cipherText.length + 32)
                    .put((byte) 2).put(nonce).put(cipherText).put(mac).array());
        }));
    }

    @Override
    public CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext) {
        return CompletableFuture.supplyAsync(() -> crypt(() -> {
            byte[] payload = Base64.getDecoder().decode(ciphertext);
            if (payload.length < 99 || payload[0] != 2) {
                throw new IdentityException("Unsupported NIP-44 payload");
            }
            byte[] nonce = Arrays.copyOfRange(payload, 1, 33);
            byte[] cipherText = Arrays.copyOfRange(payload, 33, payload.length - 32);
            byte[] keys = messageKeys(conversationKey(identity, senderPubkey), nonce);
            byte[] mac = hmac(Arrays.copyOfRange(keys, 44, 76), nonce, cipherText);
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(payload, payload.length - 32, payload.length))) {
                throw new IdentityException("Invalid NIP-44 MAC");
            }
            byte[] padded = chacha(keys, cipherText);
            int length = ((padded[0] & 0xff) << 8) | (padded[1] & 0xff);
            return new String(padded, 2, length, StandardCharsets.UTF_8);
        }));
    }

    private byte[] conversationKey(BunkerIdentity identity, String peerPubkey) throws GeneralSecurityException {
        return hmac("nip44-v2".getBytes(StandardCharsets.UTF_8), sharedX(identity, peerPubkey));
    }

    /** HKDF-expand to 76 bytes: ChaCha20 key (32), ChaCha20 nonce (12), HMAC key (32). */
    private static byte[] messageKeys(byte[] conversationKey, byte[] nonce) throws GeneralSecurityException {
        byte[] out = new byte[96];
        byte[] block = new byte[0];
        for (int i = 1; i <= 3; i++) {
            block = hmac(conversationKey, block, nonce, new byte[] {(byte) i});
            System.arraycopy(block, 0, out, (i - 1) * 32, 32);
        }
        return Arrays.copyOf(out, 76);
    }

    private static int paddedLength(int length) {
        if (length <= 32) {
            return 32;
        }
        int nextPower = Integer.highestOneBit(length - 1) << 1;
        int chunk = nextPower <= 256 ? 32 : nextPower / 8;
        return chunk * ((length - 1) / chunk + 1);
    }

    private static byte[] chacha(byte[] keys, byte[] input) throws GeneralSecurityException {
        Cipher chacha = Cipher.getInstance("ChaCha20");
        chacha.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(keys, 0, 32), "ChaCha20"),
                new ChaCha20ParameterSpec(Arrays.copyOfRange(keys, 32, 44), 0));
        return chacha.doFinal(input);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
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
