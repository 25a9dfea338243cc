package xyz.lanlevio.gateway.core.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.nap.core.AclDecision;
import xyz.lanlevio.nap.core.AclRecord;
import xyz.lanlevio.nap.core.AclStore;
import xyz.lanlevio.nap.server.AclResolver;
import xyz.lanlevio.nap.server.acl.PermissionRegistry;
import xyz.lanlevio.nap.server.acl.RoleDefinition;

/**
 * Resolves an authenticated Nostr pubkey to a NAP role for the {@code gateway-core}
 * product.
 *
 * <p>The role is derived from facts already on the relay. A pubkey is a
 * {@code merchant} iff it has a live stall declaration &mdash; a kind-30078 event
 * with {@code d=imani:merchant} whose latest version has {@code active: true}. Anyone
 * else is a {@code customer}.</p>
 *
 * <p>A stall going inactive revokes the role automatically, since roles are
 * re-derived rather than stored.</p>
 *
 * <p>An explicit suspension record (a persisted {@link AclRecord} with
 * {@code suspended=true}) still denies a pubkey outright, overriding any live stall;
 * this is the only stateful input.</p>
 *
 * <p>Decisions are cached briefly so a token re-issuance does not hammer the relay.
 * A relay failure fails <em>open</em> to the {@code customer} role rather than
 * blocking sign-in; a suspended pubkey still resolves denied from the local store.</p>
 */
public class MerchantAclService implements AclResolver {

    private static final Logger log = LoggerFactory.getLogger(MerchantAclService.class);

    private static final int MERCHANT_KIND = 30078;
    private static final String MERCHANT_D_TAG = "imani:merchant";
    private static final int QUERY_LIMIT = 10;
    private static final Duration DECISION_TTL = Duration.ofSeconds(60);

    private final AclStore aclStore;
    private final PermissionRegistry registry;
    private final NostrQueryPort nostrQueryPort;
    private final ObjectMapper objectMapper;
    private final Cache<String, AclDecision> decisions;

    public MerchantAclService(AclStore aclStore,
                              PermissionRegistry registry,
                              NostrQueryPort nostrQueryPort,
                              ObjectMapper objectMapper) {
        this(aclStore, registry, nostrQueryPort, objectMapper, DECISION_TTL);
    }

    MerchantAclService(AclStore aclStore,
                       PermissionRegistry registry,
                       NostrQueryPort nostrQueryPort,
                       ObjectMapper objectMapper,
                       Duration decisionTtl) {
        this.aclStore = aclStore;
        this.registry = registry;
        this.nostrQueryPort = nostrQueryPort;
        this.objectMapper = objectMapper;
        this.decisions = Caffeine.newBuilder()
                .maximumSize(10_000)
                .expireAfterWrite(decisionTtl)
                .build();
    }

    @Override
    public AclDecision resolve(String npub, String pubkey) {
        if (pubkey == null) {
            return customer();
        }
        return decisions.get(pubkey, this::decide);
    }

    private AclDecision decide(String pubkey) {
        try {
            Optional<AclRecord> entry = aclStore.findByPubkey("gateway-core", pubkey);
            if (entry.isPresent() && entry.get().suspended()) {
                log.warn("acl_suspended pubkey={}", truncate(pubkey));
                return AclDecision.denied("suspended");
            }
            if (hasLiveStall(pubkey)) {
                log.debug("acl_merchant pubkey={} source=kind30078", truncate(pubkey));
                return AclDecision.allowed(
                        List.of("merchant"),
                        permissionsForRole("merchant"));
            }
            return customer();
        } catch (Exception e) {
            // Fail open to the customer role rather than blocking sign-in on an outage.
            log.error("acl_resolve_failed pubkey={} — falling back to customer", truncate(pubkey), e);
            return customer();
        }
    }

    private boolean hasLiveStall(String pubkey) {
        NostrQueryRequest request = new NostrQueryRequest(
                new int[]{MERCHANT_KIND},
                new String[]{pubkey},
                null,
                Map.of("d", new String[]{MERCHANT_D_TAG}),
                null, null, null, null,
                QUERY_LIMIT);
        List<NostrEventDto> events = nostrQueryPort.query(request).events();
        if (events == null || events.isEmpty()) {
            return false;
        }
        return events.stream()
                .filter(e -> e != null && e.kind() == MERCHANT_KIND)
                .filter(e -> hasDTag(e, MERCHANT_D_TAG))
                .max(Comparator.comparingLong(NostrEventDto::createdAt))
                .map(this::isActive)
                .orElse(false);
    }

    private boolean hasDTag(NostrEventDto event, String value) {
        if (event.tags() == null) {
            return false;
        }
        return event.tags().stream().anyMatch(tag ->
                tag != null && tag.size() > 1 && "d".equals(tag.get(0)) && value.equals(tag.get(1)));
    }

    /** {@code active} defaults to false when the merchant record omits it. */
    private boolean isActive(NostrEventDto event) {
        try {
            JsonNode content = objectMapper.readTree(event.content());
            return content.path("active").asBoolean(false);
        } catch (Exception e) {
            log.warn("acl_merchant_record_unreadable pubkey={} event={} — treating as customer",
                    truncate(event.pubkey()), truncate(event.id()));
            return false;
        }
    }

    /**
     * Puts a pubkey under an explicit suspension. A suspended pubkey resolves denied
     * regardless of any live stall. Persists a {@code suspended=true} record.
     */
    public void suspend(String pubkey) {
        log.info("acl_suspend pubkey={}", truncate(pubkey));
        aclStore.create(new AclRecord("gateway-core", pubkey,
                "merchant", true));
        decisions.invalidate(pubkey);
    }

    /** Clears an explicit suspension; future resolution falls back to the stall probe. */
    public void unsuspend(String pubkey, String role) {
        log.info("acl_unsuspend pubkey={} role={}", truncate(pubkey), role);
        aclStore.create(new AclRecord("gateway-core", pubkey, role, false));
        decisions.invalidate(pubkey);
    }

    private AclDecision customer() {
        return AclDecision.allowed(
                List.of("customer"),
                permissionsForRole("customer"));
    }

    private List<String> permissionsForRole(String role) {
        return registry.roles().stream()
                .filter(r -> r.key().equals(role))
                .findFirst()
                .map(RoleDefinition::permissions)
                .map(List::copyOf)
                .orElseGet(() -> {
                    log.warn("acl_unknown_role role={} — granting no permissions", role);
                    return List.of();
                });
    }

    private static String truncate(String value) {
        return (value != null && value.length() > 16) ? value.substring(0, 8) + "…" : value;
    }
}
