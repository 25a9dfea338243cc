// Stand-in for the nsecBunker client library (xyz.lanlevio.nsecbunker.admin): see the README's stubs section.
// No remote signer is reached: this one in-process bunker keeps keys, policies and tokens in memory.
package xyz.lanlevio.nsecbunker.admin;

import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.domain.SigningPolicy;

/** Admin access to the bunker: its keys, signing policies and client tokens. */
public final class NsecBunkerAdminClient {

    private static final NsecBunkerAdminClient BUNKER = new NsecBunkerAdminClient();

    private record Key(BunkerIdentity identity, byte[] secretKey, String passphrase) {
    }

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, SigningPolicy> policies = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> policyBindings = new ConcurrentHashMap<>();
    private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

    private NsecBunkerAdminClient() {
    }

    /** The process's bunker; the credentials are not checked, as nothing remote is reached. */
    public static NsecBunkerAdminClient connect(String bunkerPubkey, String privateKey) {
        return BUNKER;
    }

    /** Adds a key under a new name; the identity starts unlocked. */
    public BunkerIdentity addKey(String keyName, byte[] secretKey, String passphrase, List<String> relays) {
        BunkerIdentity identity;
        try {
            identity = new BunkerIdentity(UUID.randomUUID().toString(), keyName,
                    PublicKey.fromHex(HexFormat.of().formatHex(Schnorr.genPubKey(secretKey))), relays, false,
                    null, null, Instant.now(), null);
        } catch (SchnorrException e) {
            throw new IdentityException("Invalid secret key", e);
        }
        if (keys.putIfAbsent(keyName, new Key(identity, secretKey.clone(), passphrase)) != null) {
            throw new IdentityException("Key '" + keyName + "' already exists");
        }
        return identity;
    }

    public Optional<BunkerIdentity> key(String keyName) {
        return Optional.ofNullable(keys.get(keyName)).map(Key::identity);
    }

    public List<BunkerIdentity> keys() {
        return keys.values().stream().map(Key::identity).toList();
    }

    public boolean deleteKey(String keyName) {
        return keys.remove(keyName) != null;
    }

    /** True when the passphrase is the key's own; the key is then unlocked. */
    public boolean unlockKey(String keyName, String passphrase) {
        Key key = keys.get(keyName);
        if (key == null || (key.passphrase() != null && !key.passphrase().equals(passphrase))) {
            return false;
        }
        keys.put(keyName, new Key(key.identity().withLocked(false), key.secretKey(), key.passphrase()));
        return true;
    }

    /** The secret key behind a public key, for signing inside the bunker. */
    public Optional<byte[]> secretKey(PublicKey publicKey) {
        return keys.values().stream()
                .filter(key -> key.identity().getPublicKey().equals(publicKey))
                .map(key -> key.secretKey().clone())
                .findFirst();
    }

    public Map<String, SigningPolicy> policies() {
        return policies;
    }

    /** Key name to the ids of its policies. */
    public Map<String, Set<String>> policyBindings() {
        return policyBindings;
    }

    public Map<String, AccessToken> tokens() {
        return tokens;
    }
}
