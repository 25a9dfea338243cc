/*
 * Holds five concurrent maps that the in-memory gateway ports share by reading and writing them
 * directly through the accessors, plus helpers that make random hex public keys and look up policy
 * names. Each accessor hands out the live map, so a write by one port is seen at once by every
 * other port holding the same store.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Shared in-memory state for controllable ports in the gateway app.
 */
public class InMemoryGatewayStore {

    private final Map<String, BunkerIdentity> identitiesById = new ConcurrentHashMap<>();
    private final Map<String, BunkerIdentity> identitiesByKey = new ConcurrentHashMap<>();
    private final Map<String, SigningPolicy> policiesById = new ConcurrentHashMap<>();
    /**
     * Maps a key name to the set of policy ids bound to it; the sets are created and filled by the
     * policy port.
     */
    private final Map<String, Set<String>> policyBindings = new ConcurrentHashMap<>();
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
     * Returns 64 lowercase hex characters built from 32 fresh random bytes; nothing in this class
     * ties them to any key material.
     */
    public String generatePublicKeyHex() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytesToHex(bytes);
    }

    public PublicKey toPublicKey(String hex) {
        return PublicKey.fromHex(hex);
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Yields empty both when no policy has this id and when the stored policy's name is null.
     */
    public Optional<String> findPolicyName(String policyId) {
        return Optional.ofNullable(policiesById.get(policyId)).map(SigningPolicy::getName);
    }
}
