/*
 * Registers fallback beans so the gateway can start without full integrations: a ProfilePort that
 * reads profile and merchant data through whatever NostrQueryPort bean the context holds, and a
 * NostrQueryPort that answers every query with nothing. The query stub is created only when
 * gateway.core.nostr.enabled is "false" or unset and no other NostrQueryPort bean exists. When
 * both stubs are active, the profile stub queries the empty stub, so profile and merchant lookups
 * resolve to empty Optionals. Writes on the profile stub return already-failed futures. Query and
 * JSON parse errors are logged and turned into empty results, never thrown to the caller.
 */
package xyz.lanlevio.gateway.core.config;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;

/**
 * Provides stub implementations of required beans when full integration is not available.
 *
 * <ul>
 *   <li>{@link ProfilePort} - Reads profiles through the {@link NostrQueryPort}; mutating operations fail</li>
 *   <li>{@link NostrQueryPort} - Returns empty results for all queries (only when gateway.core.nostr.enabled=false or unset)</li>
 * </ul>
 */
@Configuration
public class CoreStubConfiguration {

    /**
     * Used only by the two bean factory methods; each nested class declares its own logger of the
     * same name, which shadows this one inside it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CoreStubConfiguration.class);

    /**
     * Provides a stub ProfilePort when no other ProfilePort bean is available.
     *
     * <p>The stub reads public profile and merchant data through the NostrQueryPort.
     * Mutating operations are unsupported.
     */
    @Bean
    @ConditionalOnMissingBean(ProfilePort.class)
    ProfilePort stubProfilePort(NostrQueryPort nostrQueryPort) {
        LOGGER.info("profile_stub_enabled reason=no_profile_port_bean_available using_nostrdb_for_reads=true");
        // The port passed in is whichever NostrQueryPort bean Spring resolved, either a real one
        // or the empty stub below, and all reads in the returned stub go through it.
        return new StubProfilePort(nostrQueryPort);
    }

    /**
     * Provides a stub NostrQueryPort when NostrDB integration is disabled.
     *
     * <p>This enables the gateway to start without actual Nostr relay connectivity,
     * returning empty results for all query operations.
     *
     * <p>The stub is only created when {@code gateway.core.nostr.enabled=false} (or the property
     * is absent) and no other NostrQueryPort bean exists.
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.core.nostr.enabled", havingValue = "false", matchIfMissing = true)
    @ConditionalOnMissingBean(NostrQueryPort.class)
    NostrQueryPort stubNostrQueryPort() {
        LOGGER.info("nostr_query_stub_enabled reason=no_nostr_query_port_bean_available all_queries_return_empty=true");
        return new StubNostrQueryPort();
    }

    /**
     * Stub implementation of NostrQueryPort that returns empty results.
     *
     * <p>This allows the gateway to start and function for non-Nostr operations.
     */
    private static class StubNostrQueryPort implements NostrQueryPort {
        private static final Logger LOGGER = LoggerFactory.getLogger(StubNostrQueryPort.class);

        @Override
        public NostrQueryResponse query(NostrQueryRequest request) {
            // The null checks keep this debug line from throwing on a null request; the result is
            // empty either way.
            LOGGER.debug("nostr_query_stub query kinds={} authors={}",
                    request != null ? request.kinds() : null,
                    request != null ? request.authors() : null);
            return NostrQueryResponse.empty();
        }

        /**
         * Ignores its argument, so even a null or unknown id yields an empty Optional rather than
         * an error.
         */
        public Optional<NostrEventDto> findById(String eventId) {
            return Optional.empty();
        }

        public List<NostrEventDto> findByIds(List<String> eventIds) {
            return List.of();
        }

        public NostrQueryResponse search(String query, int limit) {
            return NostrQueryResponse.empty();
        }

        public NostrQueryResponse search(String query, int kind, int limit) {
            return NostrQueryResponse.empty();
        }

        public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
            return Optional.empty();
        }

        public List<NostrProfileDto> searchProfiles(String query, int limit) {
            return List.of();
        }

        /**
         * The callback is never invoked; callers get a handle that reports itself inactive from
         * the start.
         */
        public NostrQueryPort.SubscriptionHandle subscribe(NostrSubscriptionRequest request,
                                                           java.util.function.Consumer<NostrEventDto> callback) {
            return new StubSubscriptionHandle();
        }

        @Override
        public void storeEvent(NostrEventDto event) {
            // Nothing is kept, so a later query still returns empty even for an event stored here.
            LOGGER.debug("nostr_query_stub store_event_discarded");
        }

        public NostrQueryPort.CacheStats getCacheStats() {
            return NostrQueryPort.CacheStats.empty();
        }

        public void clearCache() {
            // No-op
        }

        /**
         * Each handle gets a fresh random UUID as its id, so separate subscriptions stay
         * distinguishable even though none is ever active and close does nothing.
         */
        private static class StubSubscriptionHandle implements NostrQueryPort.SubscriptionHandle {
            private final String id = java.util.UUID.randomUUID().toString();

            public String id() {
                return id;
            }

            public boolean isActive() {
                return false;
            }

            public void close() {
                // No-op
            }
        }
    }

    private static class StubProfilePort implements xyz.lanlevio.identity.api.ports.ProfilePort {
        private static final Logger LOGGER = LoggerFactory.getLogger(StubProfilePort.class);

        /**
         * Backs getProfile and getMerchantProfile, which are the only members that read through
         * it.
         */
        private final NostrQueryPort nostrQueryPort;

        StubProfilePort(NostrQueryPort nostrQueryPort) {
            this.nostrQueryPort = nostrQueryPort;
        }

        @Override
        public CompletableFuture<Optional<xyz.lanlevio.identity.domain.ProfileMetadata>> getProfile(String pubkey) {
            LOGGER.debug("profile_stub get_profile pubkey={}", pubkey);

            // The outer try covers the query itself and the inner try covers JSON parsing; either
            // failure is logged and falls through to the empty result at the end.
            try {
                // Query for KIND 0 (NIP-01 metadata) events for the given pubkey
                NostrQueryRequest filter = new NostrQueryRequest(
                    new int[]{NostrEventDto.KIND_PROFILE}, // kinds
                    new String[]{pubkey}, // authors
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    1 // limit - just the most recent
                );

                // With a limit of 1, only the first event in the response is used.
                NostrQueryResponse response = nostrQueryPort.query(filter);
                // A null response, null event list or empty list all skip straight to the empty
                // result.
                if (response != null && response.events() != null && !response.events().isEmpty()) {
                    NostrEventDto event = response.events().get(0);

                    // Parse the JSON content
                    try {
                        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                        // Malformed content makes readTree throw, which the inner catch turns into
                        // an empty result instead of a failed future.
                        com.fasterxml.jackson.databind.JsonNode json = mapper.readTree(event.content());

                        // Extract profile fields from JSON if present
                        String name = json.has("name") ? json.get("name").asText(null) : null;
                        // A missing key gives null through has(), and asText(null) also gives null
                        // when the key is present with a JSON null value.
                        String displayName = json.has("display_name") ? json.get("display_name").asText(null) : null;
                        String about = json.has("about") ? json.get("about").asText(null) : null;
                        String picture = json.has("picture") ? json.get("picture").asText(null) : null;
                        String nip05 = json.has("nip05") ? json.get("nip05").asText(null) : null;
                        String lud16 = json.has("lud16") ? json.get("lud16").asText(null) : null;
                        String banner = json.has("banner") ? json.get("banner").asText(null) : null;
                        String website = json.has("website") ? json.get("website").asText(null) : null;
                        // Absent gives null rather than false, so callers can tell "not stated"
                        // from "not a merchant"; a present value is coerced by Jackson with false
                        // as the fallback.
                        Boolean merchant = json.has("merchant") ? json.get("merchant").asBoolean(false) : null;

                        // For content {"display_name":"Ann"} the name passed is "Ann"; when both
                        // keys are present, "name" wins and display_name is dropped.
                        xyz.lanlevio.identity.domain.ProfileMetadata metadata =
                            new xyz.lanlevio.identity.domain.ProfileMetadata(
                                name != null ? name : displayName, // prefer "name" field
                                about,
                                picture,
                                nip05,
                                lud16,
                                banner,
                                website,
                                merchant
                            );

                        LOGGER.debug("profile_stub get_profile found pubkey={} merchant={}", pubkey, merchant);
                        return CompletableFuture.completedFuture(Optional.of(metadata));
                    } catch (Exception parseEx) {
                        // Only the message is logged; the method then returns an empty Optional.
                        LOGGER.warn("profile_stub get_profile parse_failed pubkey={} error={}", pubkey, parseEx.getMessage());
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("profile_stub get_profile query_failed pubkey={} error={}", pubkey, e.getMessage());
            }

            return CompletableFuture.completedFuture(Optional.empty());
        }

        @Override
        public CompletableFuture<Void> updateProfile(String pubkey, xyz.lanlevio.identity.domain.ProfileMetadata metadata) {
            LOGGER.warn("profile_stub update_profile_not_supported pubkey={}", pubkey);
            // The error is returned inside the future rather than thrown, so callers only see it
            // on join, get or a completion stage; the other write methods below follow the same
            // pattern with the same message.
            return CompletableFuture.failedFuture(new WalletPort.WalletOperationException(
                "Profile services not configured. Configure gateway.bunker settings."));
        }

        @Override
        public CompletableFuture<Optional<xyz.lanlevio.identity.domain.MerchantProfile>> getMerchantProfile(String pubkey) {
            LOGGER.debug("profile_stub get_merchant_profile pubkey={}", pubkey);

            try {
                // Query for KIND_APP_DATA (30078) event with the merchant identifier
                NostrQueryRequest filter = new NostrQueryRequest(
                    new int[]{30078}, // kinds - KIND_APP_DATA for NIP-78
                    new String[]{pubkey}, // authors
                    null,
                    java.util.Map.of("#d", new String[]{"imani:merchant"}), // tags - look for d tag with merchant identifier
                    null,
                    null,
                    null,
                    null,
                    10 // limit
                );

                // The request asks for up to 10 events of kind 30078 by this author whose d tag is
                // imani:merchant.
                NostrQueryResponse response = nostrQueryPort.query(filter);
                // Each returned event is checked again here, so only one carrying a tag whose
                // first two entries are "d" and "imani:merchant" is used; if several match, the
                // first in response order wins.
                if (response != null && response.events() != null && !response.events().isEmpty()) {
                    // Find the event that has the merchant identifier tag
                    NostrEventDto merchantEvent = response.events().stream()
                        .filter(e -> e.tags() != null && e.tags().stream()
                            .anyMatch(tag -> tag.size() >= 2 && "d".equals(tag.get(0)) && "imani:merchant".equals(tag.get(1))))
                        .findFirst()
                        .orElse(null);

                    // Events came back but none carried the tag, so the result is empty and the
                    // number checked is logged.
                    if (merchantEvent == null) {
                        LOGGER.debug("profile_stub get_merchant_profile no_merchant_event pubkey={} events_checked={}",
                            pubkey, response.events().size());
                        return CompletableFuture.completedFuture(Optional.empty());
                    }

                    NostrEventDto event = merchantEvent;

                    // Parse the JSON content
                    try {
                        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                        com.fasterxml.jackson.databind.JsonNode json = mapper.readTree(event.content());

                        // Extract merchant profile fields from JSON
                        java.util.List<String> categories = java.util.List.of();
                        // Each array element is converted with asText, so ["food", 3] becomes
                        // ["food", "3"]; a missing or non-array value leaves the immutable empty
                        // list.
                        if (json.has("categories") && json.get("categories").isArray()) {
                            com.fasterxml.jackson.databind.JsonNode categoriesNode = json.get("categories");
                            java.util.ArrayList<String> categoryList = new java.util.ArrayList<>();
                            for (com.fasterxml.jackson.databind.JsonNode node : categoriesNode) {
                                categoryList.add(node.asText());
                            }
                            categories = categoryList;
                        }

                        // Codes that PaymentMethod.fromCode does not recognise are dropped; for
                        // ["x"] alone the set stays empty and the immutable Set.of() is kept
                        // instead of the EnumSet.
                        java.util.Set<PaymentMethod> paymentMethods = java.util.Set.of();
                        if (json.has("paymentMethods") && json.get("paymentMethods").isArray()) {
                            com.fasterxml.jackson.databind.JsonNode methodsNode = json.get("paymentMethods");
                            java.util.EnumSet<PaymentMethod> methodSet = java.util.EnumSet.noneOf(PaymentMethod.class);
                            for (com.fasterxml.jackson.databind.JsonNode node : methodsNode) {
                                PaymentMethod.fromCode(node.asText()).ifPresent(methodSet::add);
                            }
                            if (!methodSet.isEmpty()) {
                                paymentMethods = methodSet;
                            }
                        }

                        Integer voucherValidityDays = null;
                        // Both an absent key and a JSON null leave the value null; a present value
                        // goes through asInt, so "30" becomes 30 and non-numeric text becomes
                        // Jackson's fallback of 0.
                        if (json.has("voucherValidityDays") && !json.get("voucherValidityDays").isNull()) {
                            voucherValidityDays = json.get("voucherValidityDays").asInt();
                        }

                        // active is true unless the key is present and coerces to false.
                        // voucherUnit is "SAT" only when issuanceCurrency is absent;
                        // {"issuanceCurrency":null} yields null, and {"issuanceCurrency":"EUR"}
                        // yields "EUR".
                        MerchantProfile profile = MerchantProfile.builder()
                            .active(!json.has("active") || json.get("active").asBoolean(true))
                            .categories(categories)
                            .paymentMethods(paymentMethods)
                            .storeDescription(json.has("storeDescription") ? json.get("storeDescription").asText(null) : null)
                            .location(json.has("location") ? json.get("location").asText(null) : null)
                            .voucherUnit(json.has("issuanceCurrency") ? json.get("issuanceCurrency").asText(null) : "SAT")
                            .voucherValidityDays(voucherValidityDays)
                            .build();

                        // Logs counts rather than contents: for two categories and one recognised
                        // payment method it records 2 and 1.
                        LOGGER.debug("profile_stub get_merchant_profile found pubkey={} categories={} paymentMethods={}",
                            pubkey, categories.size(), paymentMethods.size());
                        return CompletableFuture.completedFuture(Optional.of(profile));
                    } catch (Exception parseEx) {
                        // Covers failures anywhere in reading or building the profile, including
                        // anything the builder throws; the method then returns empty.
                        LOGGER.warn("profile_stub get_merchant_profile parse_failed pubkey={} error={}", pubkey, parseEx.getMessage());
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("profile_stub get_merchant_profile query_failed pubkey={} error={}", pubkey, e.getMessage());
            }

            // Also reached when the query returned no events at all.
            return CompletableFuture.completedFuture(Optional.empty());
        }

        @Override
        public CompletableFuture<Void> setMerchantProfile(String pubkey, xyz.lanlevio.identity.domain.MerchantProfile profile) {
            LOGGER.warn("profile_stub set_merchant_profile_not_supported pubkey={}", pubkey);
            return CompletableFuture.failedFuture(new WalletPort.WalletOperationException(
                "Profile services not configured. Configure gateway.bunker settings."));
        }

        public CompletableFuture<Void> disableMerchant(String pubkey) {
            LOGGER.warn("profile_stub disable_merchant_not_supported pubkey={}", pubkey);
            return CompletableFuture.failedFuture(new WalletPort.WalletOperationException(
                "Profile services not configured. Configure gateway.bunker settings."));
        }

        @Override
        public CompletableFuture<Void> deleteMerchantProfile(String pubkey) {
            LOGGER.warn("profile_stub delete_merchant_profile_not_supported pubkey={}", pubkey);
            return CompletableFuture.failedFuture(new WalletPort.WalletOperationException(
                "Profile services not configured. Configure gateway.bunker settings."));
        }

        @Override
        public CompletableFuture<Void> publishSignedEvent(xyz.lanlevio.identity.domain.NostrEvent signedEvent) {
            LOGGER.warn("profile_stub publish_signed_event_not_supported");
            return CompletableFuture.failedFuture(new WalletPort.WalletOperationException(
                "Profile services not configured. Configure gateway.bunker settings."));
        }

        @Override
        public CompletableFuture<java.util.List<String>> getContacts(String pubkey) {
            LOGGER.debug("profile_stub get_contacts pubkey={}", pubkey);
            // No query is made; the list is empty for any pubkey, including null.
            return CompletableFuture.completedFuture(List.of());
        }
    }
}
