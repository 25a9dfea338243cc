// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/** Nostr profiles (kind 0), contacts (kind 3) and merchant stall declarations (kind 30078). */
public interface ProfilePort {

    CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey);

    CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata metadata);

    CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey);

    CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile profile);

    CompletableFuture<Void> disableMerchant(String pubkey);

    CompletableFuture<Void> deleteMerchantProfile(String pubkey);

    CompletableFuture<Void> publishSignedEvent(NostrEvent signedEvent);

    CompletableFuture<List<String>> getContacts(String pubkey);

    default CompletableFuture<List<String>> getMerchantCategories(String pubkey) {
        return getMerchantProfile(pubkey).thenApply(p -> p.map(MerchantProfile::categories).orElse(List.of()));
    }

    default CompletableFuture<Set<PaymentMethod>> getMerchantPaymentMethods(String pubkey) {
        return getMerchantProfile(pubkey).thenApply(p -> p.map(MerchantProfile::paymentMethods).orElse(Set.of()));
    }
}
