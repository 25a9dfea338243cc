/*
 * Supplies fallback beans for policy storage, the policy use cases, the voucher and payment
 * parsers, Nostr queries and burns. Each is registered only when no other bean of its type exists.
 * The three policy use cases share whichever PolicyPort ends up in the context. With the in-memory
 * default, they all read and write one map that lives only as long as the application. The Nostr
 * and burn defaults keep no state and return empty, zero or failure results.
 */
package xyz.lanlevio.gateway.portal.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;
import xyz.lanlevio.gateway.api.dto.burn.RetryBurnResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.portal.rest.parser.PortalPaymentRequestParser;
import xyz.lanlevio.gateway.portal.rest.parser.PortalVoucherEventParser;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Default Spring wiring for portal support ports.
 *
 * <p>{@link PolicyPort} falls back to a {@link ConcurrentHashMap} in-memory
 * implementation, and {@link NostrQueryPort} and {@link BurnPort} fall back to
 * no-op stubs. Each default is {@link ConditionalOnMissingBean}-guarded so it
 * never competes with a real adapter.</p>
 */
@Configuration
public class PortalSupportConfiguration {

    /**
     * Raw comma-separated publisher list, empty when the property is unset. It is parsed only in
     * portalEventParserPort.
     */
    @Value("${gateway.portal.voucher.trusted-publishers:}")
    private String trustedPublishers;

    @Bean
    @ConditionalOnMissingBean
    PolicyPort inMemoryPolicyPort() {
        // Every method completes synchronously and returns an already-completed future, so callers
        // never wait.
        return new PolicyPort() {
            // Keyed by SigningPolicy.getId(). ConcurrentHashMap rejects null keys, so a null
            // policy id or a null lookup id throws NullPointerException.
            private final ConcurrentHashMap<String, SigningPolicy> policies = new ConcurrentHashMap<>();

            public CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy) {
                // Create overwrites like update does: creating with an id that already exists
                // replaces the stored policy instead of failing.
                policies.put(policy.getId(), policy);
                return CompletableFuture.completedFuture(policy);
            }
            public CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId) {
                return CompletableFuture.completedFuture(Optional.ofNullable(policies.get(policyId)));
            }
            public CompletableFuture<List<SigningPolicy>> listPolicies() {
                // Returns a snapshot list in the map's unspecified iteration order. Later writes
                // do not change a list that was already returned.
                return CompletableFuture.completedFuture(policies.values().stream().toList());
            }
            public CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy) {
                policies.put(policy.getId(), policy);
                return CompletableFuture.completedFuture(policy);
            }
            // True only when a policy with that id was present and removed, so deleting the same
            // id twice gives true, then false.
            public CompletableFuture<Boolean> deletePolicy(String policyId) {
                return CompletableFuture.completedFuture(policies.remove(policyId) != null);
            }
            // Key attachments are not recorded, so detaching does nothing as well.
            public CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName) {
                return CompletableFuture.completedFuture(null);
            }
            public CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName) {
                return CompletableFuture.completedFuture(null);
            }
            // Ignores keyName and returns every stored policy, because no key links exist.
            public CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName) {
                return listPolicies();
            }
        };
    }

    /**
     * Each use case receives the same PolicyPort bean, whether this in-memory one or a real
     * adapter.
     */
    @Bean
    @ConditionalOnMissingBean
    CreatePolicyUseCase createPolicyUseCase(PolicyPort policyPort) {
        return new CreatePolicyUseCase(policyPort);
    }

    @Bean
    @ConditionalOnMissingBean
    DeletePolicyUseCase deletePolicyUseCase(PolicyPort policyPort) {
        return new DeletePolicyUseCase(policyPort);
    }

    @Bean
    @ConditionalOnMissingBean
    ListPoliciesUseCase listPoliciesUseCase(PolicyPort policyPort) {
        return new ListPoliciesUseCase(policyPort);
    }

    /**
     * Default {@link PortalVoucherEventParser}. The trusted publishers come from
     * the comma-separated {@code gateway.portal.voucher.trusted-publishers};
     * the default is an empty set.
     */
    @Bean
    @ConditionalOnMissingBean
    PortalVoucherEventParser portalEventParserPort(ObjectMapper objectMapper) {
        // A missing or blank property gives an empty set. Otherwise entries are trimmed, empty
        // ones dropped and duplicates collapsed, e.g. " pk1, ,pk2,pk1" becomes {pk1, pk2}. The
        // resulting set is unmodifiable.
        Set<String> publishers = (trustedPublishers == null || trustedPublishers.isBlank())
                ? Set.of()
                : Arrays.stream(trustedPublishers.split(","))
                        .map(String::trim)
                        .filter(k -> !k.isEmpty())
                        .collect(Collectors.toUnmodifiableSet());
        return new PortalVoucherEventParser(objectMapper, publishers);
    }

    /** Default payment request parser. */
    @Bean
    @ConditionalOnMissingBean
    PortalPaymentRequestParser portalPaymentRequestParser(ObjectMapper objectMapper) {
        return new PortalPaymentRequestParser(objectMapper);
    }

    /** In-memory Nostr query stub that returns empty results. */
    @Bean
    @ConditionalOnMissingBean
    NostrQueryPort nostrQueryPort() {
        // Every query, lookup and search returns an empty response, list or Optional. storeEvent
        // and clearCache discard their input, and cache stats stay empty.
        return new NostrQueryPort() {
            @Override public NostrQueryResponse query(NostrQueryRequest request) { return NostrQueryResponse.empty(); }
            public java.util.Optional<NostrEventDto> findById(String eventId) { return java.util.Optional.empty(); }
            public List<NostrEventDto> findByIds(List<String> eventIds) { return List.of(); }
            public NostrQueryResponse search(String query, int limit) { return NostrQueryResponse.empty(); }
            public NostrQueryResponse search(String query, int kind, int limit) { return NostrQueryResponse.empty(); }
            public java.util.Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) { return java.util.Optional.empty(); }
            public List<NostrProfileDto> searchProfiles(String query, int limit) { return List.of(); }
            // Subscriptions never deliver: the callback is never invoked, and the handle reports
            // the fixed id "nostr-stub", reports itself inactive and does nothing on close.
            @Override public SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback) {
                return new SubscriptionHandle() {
                    public String id() { return "nostr-stub"; }
                    public boolean isActive() { return false; }
                    @Override public void close() { }
                };
            }
            public void storeEvent(NostrEventDto event) { }
            public NostrQueryPort.CacheStats getCacheStats() { return NostrQueryPort.CacheStats.empty(); }
            public void clearCache() { }
        };
    }

    /** In-memory burn port stub. */
    @Bean
    @ConditionalOnMissingBean
    BurnPort stubBurnPort() {
        // Burn intents are discarded, so no burn transactions, daily counts or recent burns are
        // ever found, and every voucher's status stays NONE.
        return new BurnPort() {
            public void createBurnIntent(String voucherId, String mintUrl, long amount, String currency, String merchantPubkey) { }
            // Execution always fails with a fixed reason, whatever burnId is passed.
            public BurnResult executeBurn(String burnId) { return BurnResult.fail("burn port not configured"); }
            @Override public List<BurnTransactionDto> getBurnTransactions(String voucherId) { return List.of(); }
            @Override public BurnStatus getBurnStatus(String voucherId) { return BurnStatus.NONE; }
            // Retries echo the voucher id with status "unavailable" and the same reason that
            // executeBurn gives.
            @Override public RetryBurnResponse retryBurn(String voucherId, String merchantPubkey) {
                return new RetryBurnResponse(voucherId, "unavailable", "burn port not configured");
            }
            @Override public BurnMetrics getBurnMetrics(String merchantPubkey, Instant from, Instant to) {
                // All-zero metrics are returned for any merchant and time range.
                return new BurnMetrics(0L, 0, 0);
            }
            public Map<String, Integer> getDailyBurnCounts(String merchantPubkey, Instant from, Instant to) { return Map.of(); }
            @Override public List<BurnTransactionDto> getRecentCompletedBurns(String merchantPubkey, int limit) { return List.of(); }
        };
    }
}
