// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.nostr): see the README's stubs section.
// Relays are not reached: profiles, merchant declarations and published events stay in memory.
package xyz.lanlevio.identity.infrastructure.nostr;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/** Profiles (kind 0), contact lists (kind 3) and merchant declarations (kind 30078) by pubkey. */
public class NostrProfileAdapter implements ProfilePort {

    private final Map<String, ProfileMetadata> profiles = new ConcurrentHashMap<>();
    private final Map<String, MerchantProfile> merchants = new ConcurrentHashMap<>();
    private final Map<String, NostrEvent> contactLists = new ConcurrentHashMap<>();

    /** Relays, signer and identity would publish the events; here they stay in memory. */
    public NostrProfileAdapter(List<String> relays, SigningPort signingPort,
                               Supplier<Optional<BunkerIdentity>> identity) {
    }

    @Override
    public CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey) {
        return CompletableFuture.completedFuture(Optional.ofNullable(profiles.get(pubkey)));
    }

    @Override
    public CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata metadata) {
        profiles.put(pubkey, metadata);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey) {
        return CompletableFuture.completedFuture(Optional.ofNullable(merchants.get(pubkey)));
    }

    @Override
    public CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile profile) {
        merchants.put(pubkey, profile);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> disableMerchant(String pubkey) {
        merchants.computeIfPresent(pubkey, (k, p) -> new MerchantProfile(false, p.categories(), p.storeDescription(),
                p.location(), p.operatingHours(), p.paymentMethods(), p.voucherUnit(), p.denominationCents(),
                p.voucherValidityDays()));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> deleteMerchantProfile(String pubkey) {
        merchants.remove(pubkey);
        return CompletableFuture.completedFuture(null);
    }

    /** Keeps the latest contact list (kind 3) per author; other kinds are accepted as published. */
    @Override
    public CompletableFuture<Void> publishSignedEvent(NostrEvent signedEvent) {
        if (signedEvent.kind() == 3) {
            contactLists.merge(signedEvent.pubkey(), signedEvent,
                    (old, newer) -> newer.createdAt() >= old.createdAt() ? newer : old);
        }
        return CompletableFuture.completedFuture(null);
    }

    /** The "p" tags of the author's latest contact list. */
    @Override
    public CompletableFuture<List<String>> getContacts(String pubkey) {
        NostrEvent contacts = contactLists.get(pubkey);
        return CompletableFuture.completedFuture(contacts == null ? List.of() : contacts.tags().stream()
                .filter(tag -> "p".equals(tag.name()) && tag.values().size() > 1)
                .map(tag -> tag.values().get(1))
                .toList());
    }
}
