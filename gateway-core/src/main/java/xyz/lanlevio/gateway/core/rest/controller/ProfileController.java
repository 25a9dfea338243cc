/*
 * Serves the /api/v1/profiles endpoints that read and change a pubkey's profile metadata, relay
 * list, contacts and merchant profile, and that accept events already signed by the client. Each
 * handler calls ProfilePort, RelayListService or NostrQueryPort, and blocks on any returned future
 * with join. The private helpers then map the domain objects to response DTOs. The profile update
 * handler and the merchant set and delete handlers first compare the NIP-98 pubkey from
 * SecurityContext with the path pubkey: they return 401 when it is absent and 403 with a failed
 * audit entry when it differs. Successful writes are audited only after the port call returns, and
 * pubkeys reach the logs only through truncatePubkey.
 */
package xyz.lanlevio.gateway.core.rest.controller;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.profile.ContactListResponse;
import xyz.lanlevio.gateway.api.dto.profile.MerchantProfileRequest;
import xyz.lanlevio.gateway.api.dto.profile.MerchantProfileResponse;
import xyz.lanlevio.gateway.api.dto.profile.MerchantStatusResponse;
import xyz.lanlevio.gateway.api.dto.profile.PaymentMethodResponse;
import xyz.lanlevio.gateway.api.dto.profile.ProfileMetadataRequest;
import xyz.lanlevio.gateway.api.dto.profile.ProfileMetadataResponse;
import xyz.lanlevio.gateway.api.dto.profile.RelayListResponse;
import xyz.lanlevio.gateway.api.dto.profile.RelayListUpdateRequest;
import xyz.lanlevio.gateway.api.dto.profile.SignedEventRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.core.rest.CallerIdentity;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.core.service.RelayListService;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;
import xyz.lanlevio.identity.domain.Tag;

@RestController("identityProfileController")
@RequestMapping("/api/v1/profiles")
public class ProfileController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileController.class);

    private final ProfilePort profilePort;
    private final AuditLogger auditLogger;
    private final NostrQueryPort nostrQueryPort;
    private final RelayListService relayListService;

    public ProfileController(ProfilePort profilePort, AuditLogger auditLogger, NostrQueryPort nostrQueryPort,
                             RelayListService relayListService) {
        this.profilePort = profilePort;
        this.auditLogger = auditLogger;
        this.nostrQueryPort = nostrQueryPort;
        this.relayListService = relayListService;
        LOGGER.info("profile_controller_initialized");
    }

    @GetMapping("/{pubkey}")
    public ResponseEntity<ProfileMetadataResponse> getProfile(@PathVariable String pubkey) {
        LOGGER.debug("get_profile_request pubkey={}", truncatePubkey(pubkey));
        // join blocks the request thread until the port's future completes. An empty result throws
        // ResourceNotFoundException for the pubkey, so this endpoint never returns a body for a
        // missing profile.
        ProfileMetadata metadata = profilePort.getProfile(pubkey)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.identity(pubkey));
        return ResponseEntity.ok(toProfileResponse(pubkey, metadata));
    }

    @PutMapping("/{pubkey}")
    public ResponseEntity<ProfileMetadataResponse> updateProfile(
            @PathVariable String pubkey,
            @Valid @RequestBody ProfileMetadataRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        // Only a caller authenticated with a nostr pubkey (NIP-98) may update a profile,
        // and only the profile belonging to that same pubkey.
        Optional<String> matchedPubkey = SecurityContext.getCurrentNostrPubkey();
        // An absent or blank authenticated pubkey ends the request with 401 and no audit entry,
        // because there is no caller identity to record.
        if (matchedPubkey.isEmpty() || matchedPubkey.get() == null || matchedPubkey.get().isBlank()) {
            LOGGER.warn("update_profile_denied reason=missing_nip98 pubkey={} request_id={}",
                truncatePubkey(pubkey), requestId);
            return ResponseEntity.status(org.springframework.http.HttpStatus.UNAUTHORIZED).build();
        }
        String authPubkey = matchedPubkey.get();
        // The comparison ignores case, so an uppercase hex path still matches the authenticated
        // key. A mismatch is audited as a failure under the authenticated pubkey, not the target.
        if (!authPubkey.equalsIgnoreCase(pubkey)) {
            LOGGER.warn("update_profile_denied reason=pubkey_mismatch auth={} target={} request_id={}",
                truncatePubkey(authPubkey), truncatePubkey(pubkey), requestId);
            auditLogger.logIdentityOperation(authPubkey, requestId, "profile_update", pubkey, false);
            return ResponseEntity.status(org.springframework.http.HttpStatus.FORBIDDEN).build();
        }
        // Here the principal is the verified pubkey itself. Other handlers take the principal from
        // CallerIdentity.
        String principal = authPubkey;

        LOGGER.info("update_profile_request principal={} pubkey={} request_id={}",
            truncatePubkey(principal), truncatePubkey(pubkey), requestId);

        // All eight request fields are copied as they arrive, so a field left out of the request
        // goes to the port as null.
        ProfileMetadata metadata = ProfileMetadata.builder()
                .name(request.name())
                .about(request.about())
                .picture(request.picture())
                .nip05(request.nip05())
                .lud16(request.lud16())
                .banner(request.banner())
                .website(request.website())
                .merchant(request.merchant())
                .build();

        // If the future fails, join throws a CompletionException before the success audit and the
        // 200 response, so a failed update is never audited as successful.
        profilePort.updateProfile(pubkey, metadata).join();
        auditLogger.logIdentityOperation(principal, requestId, "profile_update", pubkey, true);
        // The response is built from the metadata just sent, not re-read from the port, so it
        // echoes the request fields.
        return ResponseEntity.ok(toProfileResponse(pubkey, metadata));
    }

    @PostMapping("/{pubkey}/events")
    public ResponseEntity<Void> publishSignedEvent(
            @PathVariable String pubkey,
            @Valid @RequestBody SignedEventRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        // Here the caller identity serves only for logging and audit. The one ownership rule in
        // this handler is that the event's pubkey equals the path pubkey.
        String principal = CallerIdentity.principalForLogging();
        // content_length is logged as 0 when the content is null.
        LOGGER.info("publish_signed_event_request principal={} pubkey={} kind={} request_id={} content_length={}",
            truncatePubkey(principal),
            truncatePubkey(pubkey),
            request.kind(),
            requestId,
            request.content() != null ? request.content().length() : 0);

        // Verify pubkey matches the path parameter
        if (!pubkey.equals(request.pubkey())) {
            // Unlike the profile and merchant handlers, this comparison is case-sensitive. A
            // mismatch throws before anything is published or stored.
            LOGGER.warn("publish_signed_event_rejected reason=pubkey_mismatch path={} event={}",
                truncatePubkey(pubkey), truncatePubkey(request.pubkey()));
            throw new IllegalArgumentException("Event pubkey must match path pubkey");
        }

        // Convert DTO to domain object
        List<Tag> tags = request.tags() != null
                ? request.tags().stream()
                        .filter(t -> t != null && !t.isEmpty())
                        .map(t -> Tag.of(t.toArray(new String[0])))
                        .toList()
                : List.of();

        // Create NostrEvent from signed event parts
        NostrEvent unsignedEvent = NostrEvent.createUnsigned(
                request.kind(),
                request.content(),
                request.pubkey(),
                tags,
                request.createdAt()
        );
        // The client's id and sig are attached unchanged to an event rebuilt from the request
        // parts. Null or empty tag entries were dropped when the tag list was built, so
        // [["p","x"],[],null] yields one Tag.
        NostrEvent signedEvent = unsignedEvent.withSignature(request.id(), request.sig());

        // Publish through ProfilePort
        profilePort.publishSignedEvent(signedEvent).join();

        // Also store locally via NostrQueryPort
        try {
            // The local copy uses the raw request.tags() rather than the filtered list, so empty
            // tag entries removed from the published event are kept here. This step runs only
            // after the publish join has succeeded.
            NostrEventDto eventDto =
                    new NostrEventDto(
                            request.id(),
                            request.pubkey(),
                            request.createdAt(),
                            request.kind(),
                            request.tags(),
                            request.content(),
                            request.sig()
                    );
            // Any exception from local storage is logged and swallowed, so the caller still gets
            // 204 once the publish has succeeded.
            nostrQueryPort.storeEvent(eventDto);
            LOGGER.debug("publish_signed_event stored_locally event_id={}", request.id());
        } catch (Exception e) {
            // Log but don't fail
            LOGGER.warn("publish_signed_event local_store_failed event_id={} error={}",
                    request.id(), e.getMessage());
        }

        // The audit runs only after a successful publish; a failed publish throws out of join
        // first.
        auditLogger.logIdentityOperation(principal, requestId, "publish_signed_event", pubkey, true);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{pubkey}/relays")
    public ResponseEntity<RelayListResponse> getRelayList(@PathVariable String pubkey) {
        // Of all the handlers, only this one checks the pubkey format. An npub, uppercase hex or
        // wrong length is rejected before the service is called.
        requireHexPubkey(pubkey);
        LOGGER.debug("get_relay_list_request pubkey={}", truncatePubkey(pubkey));
        return ResponseEntity.ok(relayListService.getRelayList(pubkey));
    }

    @PutMapping("/{pubkey}/relays")
    public ResponseEntity<RelayListResponse> updateRelayList(
            @PathVariable String pubkey,
            @Valid @RequestBody RelayListUpdateRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        String principal = CallerIdentity.principalForLogging();
        LOGGER.info("update_relay_list_request principal={} pubkey={} request_id={}",
                truncatePubkey(principal), truncatePubkey(pubkey), requestId);
        // The principal from CallerIdentity is passed through with the path pubkey. The controller
        // itself does not compare the two here.
        RelayListResponse response = relayListService.publishRelayList(principal, pubkey, request);
        auditLogger.logIdentityOperation(principal, requestId, "relay_list_update", pubkey, true);
        return ResponseEntity.ok(response);
    }

    @GetMapping("/{pubkey}/contacts")
    public ResponseEntity<ContactListResponse> getContacts(@PathVariable String pubkey) {
        LOGGER.debug("get_contacts_request pubkey={}", truncatePubkey(pubkey));
        // count logs the size of the list the port returned.
        List<String> contacts = profilePort.getContacts(pubkey).join();
        LOGGER.debug("get_contacts_response pubkey={} count={}", truncatePubkey(pubkey), contacts.size());
        return ResponseEntity.ok(ContactListResponse.of(pubkey, contacts));
    }

    @GetMapping("/{pubkey}/merchant")
    public ResponseEntity<MerchantProfileResponse> getMerchantProfile(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_profile_request pubkey={}", truncatePubkey(pubkey));
        // A missing merchant profile yields 200 with a notMerchant body rather than the 404-style
        // exception that getProfile throws.
        return profilePort.getMerchantProfile(pubkey)
                .join()
                .map(profile -> ResponseEntity.ok(toMerchantResponse(pubkey, profile)))
                .orElseGet(() -> {
                    LOGGER.debug("get_merchant_profile_not_found pubkey={}", truncatePubkey(pubkey));
                    return ResponseEntity.ok(MerchantProfileResponse.notMerchant(pubkey));
                });
    }

    @PutMapping("/{pubkey}/merchant")
    public ResponseEntity<MerchantProfileResponse> setMerchantProfile(
            @PathVariable String pubkey,
            @Valid @RequestBody MerchantProfileRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        // This uses the same NIP-98 gate as updateProfile: 401 when the pubkey is absent or blank,
        // 403 plus a failed audit entry on a mismatch that ignores case.
        Optional<String> matchedPubkey = SecurityContext.getCurrentNostrPubkey();
        if (matchedPubkey.isEmpty() || matchedPubkey.get() == null || matchedPubkey.get().isBlank()) {
            LOGGER.warn("set_merchant_profile_denied reason=missing_nip98 pubkey={} request_id={}",
                truncatePubkey(pubkey), requestId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        if (!matchedPubkey.get().equalsIgnoreCase(pubkey)) {
            LOGGER.warn("set_merchant_profile_denied reason=pubkey_mismatch auth={} target={} request_id={}",
                truncatePubkey(matchedPubkey.get()), truncatePubkey(pubkey), requestId);
            auditLogger.logIdentityOperation(matchedPubkey.get(), requestId, "merchant_profile_update", pubkey, false);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // After the match passes, the principal for logging and audit comes from CallerIdentity,
        // not from the matched pubkey as in updateProfile.
        String principal = CallerIdentity.principalForLogging();
        LOGGER.info("set_merchant_profile_request principal={} pubkey={} active={} request_id={}",
            truncatePubkey(principal),
            truncatePubkey(pubkey),
            request.active(),
            requestId);

        // Unrecognised payment method codes are dropped silently rather than rejected.
        Set<PaymentMethod> paymentMethods = parsePaymentMethods(request.paymentMethods());

        // issuanceCurrency maps to voucherUnit and issuanceRatio maps to denominationCents. Null
        // categories become an empty list, so the profile never holds null categories.
        MerchantProfile profile = MerchantProfile.builder()
                .active(request.active())
                .categories(request.categories() != null ? request.categories() : List.of())
                .storeDescription(request.storeDescription())
                .location(request.location())
                .operatingHours(request.operatingHours())
                .paymentMethods(paymentMethods)
                .voucherUnit(request.issuanceCurrency())
                .denominationCents(request.issuanceRatio())
                .voucherValidityDays(request.voucherValidityDays())
                .build();

        profilePort.setMerchantProfile(pubkey, profile).join();
        auditLogger.logIdentityOperation(principal, requestId, "merchant_profile_update", pubkey, true);
        // The response comes from the locally built profile, so it shows the filtered payment
        // methods, not the raw request codes.
        return ResponseEntity.ok(toMerchantResponse(pubkey, profile));
    }

    @DeleteMapping("/{pubkey}/merchant")
    public ResponseEntity<Void> deleteMerchantProfile(
            @PathVariable String pubkey,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        // This uses the same gate as the other merchant write. Only the profile owner, matched
        // ignoring case, reaches the delete.
        Optional<String> matchedPubkey = SecurityContext.getCurrentNostrPubkey();
        if (matchedPubkey.isEmpty() || matchedPubkey.get() == null || matchedPubkey.get().isBlank()) {
            LOGGER.warn("delete_merchant_profile_denied reason=missing_nip98 pubkey={} request_id={}",
                truncatePubkey(pubkey), requestId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        if (!matchedPubkey.get().equalsIgnoreCase(pubkey)) {
            LOGGER.warn("delete_merchant_profile_denied reason=pubkey_mismatch auth={} target={} request_id={}",
                truncatePubkey(matchedPubkey.get()), truncatePubkey(pubkey), requestId);
            auditLogger.logIdentityOperation(matchedPubkey.get(), requestId, "merchant_profile_delete", pubkey, false);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        String principal = CallerIdentity.principalForLogging();
        LOGGER.info("delete_merchant_profile_request principal={} pubkey={} request_id={}",
            truncatePubkey(principal), truncatePubkey(pubkey), requestId);
        // A failure here throws before the success audit and the 204 response.
        profilePort.deleteMerchantProfile(pubkey).join();
        auditLogger.logIdentityOperation(principal, requestId, "merchant_profile_delete", pubkey, true);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{pubkey}/merchant/status")
    public ResponseEntity<MerchantStatusResponse> getMerchantStatus(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_status_request pubkey={}", truncatePubkey(pubkey));
        // The true flag marks that a merchant profile exists. The orElse argument is built even
        // when a profile is found, because Java evaluates it eagerly.
        return profilePort.getMerchantProfile(pubkey)
                .join()
                .map(profile -> ResponseEntity.ok(new MerchantStatusResponse(
                        pubkey,
                        true,
                        profile.isActive(),
                        profile.categories(),
                        paymentMethodCodes(profile.paymentMethods())
                )))
                .orElse(ResponseEntity.ok(MerchantStatusResponse.notMerchant(pubkey)));
    }

    @GetMapping("/{pubkey}/merchant/categories")
    public ResponseEntity<List<String>> getMerchantCategories(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_categories_request pubkey={}", truncatePubkey(pubkey));
        List<String> categories = profilePort.getMerchantCategories(pubkey).join();
        return ResponseEntity.ok(categories);
    }

    @GetMapping("/{pubkey}/merchant/payment-methods")
    public ResponseEntity<Set<String>> getMerchantPaymentMethods(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_payment_methods_request pubkey={}", truncatePubkey(pubkey));
        Set<PaymentMethod> methods = profilePort.getMerchantPaymentMethods(pubkey).join();
        return ResponseEntity.ok(paymentMethodCodes(methods));
    }

    @GetMapping("/payment-methods")
    public ResponseEntity<List<PaymentMethodResponse>> listPaymentMethods() {
        LOGGER.debug("list_payment_methods_request");
        // Every PaymentMethod constant is listed in declaration order, whatever any merchant has
        // configured.
        List<PaymentMethodResponse> methods = Arrays.stream(PaymentMethod.values())
                .map(pm -> new PaymentMethodResponse(pm.getCode(), pm.getDisplayName()))
                .toList();
        return ResponseEntity.ok(methods);
    }

    /**
     * The pubkey in the response comes from the path, not from the metadata.
     */
    private ProfileMetadataResponse toProfileResponse(String pubkey, ProfileMetadata metadata) {
        return new ProfileMetadataResponse(
                pubkey,
                metadata.name(),
                metadata.about(),
                metadata.picture(),
                metadata.nip05(),
                metadata.lud16(),
                metadata.banner(),
                metadata.website(),
                metadata.merchant()
        );
    }

    /**
     * Each Optional field is unwrapped to null so that the response record carries plain values,
     * and payment methods are turned into their string codes.
     */
    private MerchantProfileResponse toMerchantResponse(String pubkey, MerchantProfile profile) {
        return new MerchantProfileResponse(
                pubkey,
                profile.active(),
                profile.categories(),
                profile.getStoreDescription().orElse(null),
                profile.getLocation().orElse(null),
                profile.getOperatingHours().orElse(null),
                paymentMethodCodes(profile.paymentMethods()),
                profile.getVoucherUnit().orElse(null),
                profile.getDenominationCents().orElse(null),
                profile.getVoucherValidityDays().orElse(null)
        );
    }

    /**
     * Collectors.toSet gives no ordering guarantee, so clients cannot rely on the order of the
     * codes.
     */
    private Set<String> paymentMethodCodes(Set<PaymentMethod> methods) {
        return methods.stream()
                .map(PaymentMethod::getCode)
                .collect(Collectors.toSet());
    }

    /**
     * A null or empty input gives an empty immutable set. Otherwise each code goes through
     * fromCode and empty results are discarded, so two valid codes plus one unknown code give a
     * two-element set. The EnumSet iterates in enum declaration order.
     */
    private Set<PaymentMethod> parsePaymentMethods(Set<String> codes) {
        if (codes == null || codes.isEmpty()) {
            return Set.of();
        }
        return codes.stream()
                .map(PaymentMethod::fromCode)
                .filter(java.util.Optional::isPresent)
                .map(java.util.Optional::get)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(PaymentMethod.class)));
    }

    /**
     * Matches exactly 64 characters drawn from 0-9 and a-f. Uppercase hex and bech32 npub strings
     * fail.
     */
    private static final Pattern HEX_PUBKEY = Pattern.compile("^[0-9a-f]{64}$");

    private void requireHexPubkey(String pubkey) {
        if (pubkey == null || !HEX_PUBKEY.matcher(pubkey).matches()) {
            throw new IllegalArgumentException(
                    "pubkey must be 64 lowercase hex characters, not bech32 npub");
        }
    }

    /**
     * A 64-character key becomes its first 8 characters, "..." and its last 8, which is 19
     * characters in all. Strings of 16 characters or fewer, and null, are returned unchanged.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }
}
