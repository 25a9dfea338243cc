/*
 * Holds the shared mutable state for the in-memory ports: identities indexed two ways, signing
 * policies, key-to-policy bindings and access tokens, all in ConcurrentHashMap instances handed
 * directly to callers, who mutate them. It also mints public keys for new identities. Keeping the
 * maps consistent with each other is left to the ports.
 */
package xyz.lanlevio.gateway.core.inmemory;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;

/**
 * Simple in-memory store used by the no-op/in-memory gateway implementations.
 */
public class InMemoryGatewayStore {

    private final Map<String, BunkerIdentity> identitiesById = new ConcurrentHashMap<>();
    /**
     * Keyed by key name; the ports keep it holding the same identities as identitiesById.
     */
    private final Map<String, BunkerIdentity> identitiesByKey = new ConcurrentHashMap<>();
    private final Map<String, SigningPolicy> policiesById = new ConcurrentHashMap<>();
    /**
     * InMemoryPolicyPort creates these sets as concurrent sets, so an id can be removed from every
     * set while they are being iterated.
     */
    private final Map<String, Set<String>> policyBindings = new ConcurrentHashMap<>(); // keyName -> policyIds
    private final Map<String, AccessToken> tokensById = new ConcurrentHashMap<>();

    public Map<String, BunkerIdentity> identitiesById() {
        return identitiesById;
    }

    public Map<String, BunkerIdentity> identitiesByKey() {
        return identitiesByKey;
    }

    public Map<String, SigningPolicy> policiesById() {
        return policiesById;
    }

    public Map<String, Set<String>> policyBindings() {
        return policyBindings;
    }

    public Map<String, AccessToken> tokensById() {
        return tokensById;
    }

    /**
     * Generate the public key hex of a freshly generated key pair for in-memory usage.
     */
    public String generatePublicKeyHex() {
        KeyGenerator.KeyPair keyPair = KeyGenerator.generateKeyPair();
        // Only the public half leaves this method; the rest of the key pair is discarded.
        return bytesToHex(keyPair.publicKey().getRawData());
    }

    public PublicKey toPublicKey(String hex) {
        return PublicKey.fromHex(hex);
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes exactly two lowercase hex digits; a negative byte such as -1
            // formats as its unsigned value, giving "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public Optional<String> findPolicyName(String policyId) {
        // Empty when the id is unknown.
        return Optional.ofNullable(policiesById.get(policyId)).map(SigningPolicy::getName);
    }
}
