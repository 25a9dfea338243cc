package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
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
import xyz.lanlevio.gateway.api.dto.profile.SignedEventRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;
import xyz.lanlevio.identity.domain.Tag;

/**
 * REST controller for Nostr profile management.
 *
 * <p>Implements profile, contact, signed event and merchant profile endpoints
 * for identity management.</p>
 *
 * <p><b>Endpoints include:</b></p>
 * <ul>
 *   <li>GET /api/v1/profiles/{pubkey} - Get profile metadata</li>
 *   <li>PUT /api/v1/profiles/{pubkey} - Update profile metadata</li>
 * </ul>
 *
 * @see ProfilePort
 */
@RestController("identityProfileController")
@RequestMapping("/api/v1/profiles")
@ConditionalOnBean(ProfilePort.class)
public class ProfileController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileController.class);

    private final ProfilePort profilePort;
    private final AuditLogger auditLogger;
    private final NostrQueryPort nostrQueryPort;

    /**
     * Creates a new ProfileController with the given dependencies.
     *
     * @param profilePort the profile port for identity operations
     * @param auditLogger the audit logger
     * @param nostrQueryPort the Nostr query port for local event storage
     */
    public ProfileController(ProfilePort profilePort, AuditLogger auditLogger, NostrQueryPort nostrQueryPort) {
        this.profilePort = profilePort;
        this.auditLogger = auditLogger;
        this.nostrQueryPort = nostrQueryPort;
    }

    /**
     * Gets the profile metadata for a pubkey.
     *
     * @param pubkey the pubkey to get profile for
     * @return the profile metadata response
     * @throws xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException if profile not found
     */
    @GetMapping("/{pubkey}")
    public ResponseEntity<ProfileMetadataResponse> getProfile(@PathVariable String pubkey) {
        LOGGER.debug("get_profile_request pubkey={}", truncatePubkey(pubkey));

        ProfileMetadata metadata = profilePort.getProfile(pubkey).join()
                .orElseThrow(() -> ResourceNotFoundException.identity(pubkey));

        return ResponseEntity.ok(toProfileResponse(pubkey, metadata));
    }

    /**
     * Updates the profile metadata for a pubkey.
     *
     * @param pubkey the pubkey to update profile for
     * @param request the profile metadata request
     * @param requestId optional request ID for correlation
     * @return the updated profile metadata response
     */
    @PutMapping("/{pubkey}")
    public ResponseEntity<ProfileMetadataResponse> updateProfile(
            @PathVariable String pubkey,
            @Valid @RequestBody ProfileMetadataRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("unknown");

        LOGGER.info("update_profile_request principal={} pubkey={} request_id={}",
                truncatePubkey(principal), truncatePubkey(pubkey), requestId);

        // Build ProfileMetadata from request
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

        profilePort.updateProfile(pubkey, metadata).join();

        auditLogger.logIdentityOperation(principal, requestId, "profile_update", pubkey, true);

        return ResponseEntity.ok(toProfileResponse(pubkey, metadata));
    }

    /**
     * Publishes a signed Nostr event.
     *
     * <p>Accepts a complete, signed Nostr event (NIP-01 format), publishes it
     * via the profile port and stores it locally. The event must already be
     * signed - this endpoint does not perform any signing.</p>
     *
     * <p><b>Requirements:</b></p>
     * <ul>
     *   <li>Event pubkey must match the {pubkey} path parameter</li>
     * </ul>
     *
     * @param pubkey the identity pubkey (must match event.pubkey)
     * @param request the signed event to publish
     * @param requestId optional request ID for correlation
     * @return no content on success, error on failure
     */
    @PostMapping("/{pubkey}/events")
    public ResponseEntity<Void> publishSignedEvent(
            @PathVariable String pubkey,
            @Valid @RequestBody SignedEventRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("unknown");

        LOGGER.info("publish_signed_event_request principal={} pubkey={} kind={} request_id={} content_length={} content_preview={}",
                truncatePubkey(principal),
                truncatePubkey(pubkey),
                request.kind(),
                requestId,
                request.content() != null ? request.content().length() : 0,
                request.content() != null ? request.content().substring(0, Math.min(200, request.content().length())) : "null");

        // Validate that the event pubkey matches the path pubkey
        if (!pubkey.equals(request.pubkey())) {
            LOGGER.warn("publish_signed_event_rejected reason=pubkey_mismatch path={} event={}",
                    truncatePubkey(pubkey), truncatePubkey(request.pubkey()));
            throw new IllegalArgumentException(
                    "Event pubkey must match path pubkey");
        }

        // Convert request to domain NostrEvent
        List<Tag> tags = request.tags() != null
                ? request.tags().stream()
                        .filter(t -> t != null && !t.isEmpty())
                        .map(t -> Tag.of(t.toArray(new String[0])))
                        .toList()
                : List.of();

        // Create unsigned event first, then add signature
        NostrEvent unsignedEvent = NostrEvent.createUnsigned(
                request.kind(),
                request.content(),
                request.pubkey(),
                tags,
                request.createdAt()
        );

        // Add the signature to create a signed event
        NostrEvent signedEvent = unsignedEvent.withSignature(request.id(), request.sig());

        // Publish the signed event via the profile port
        profilePort.publishSignedEvent(signedEvent).join();

        // Also store event locally so clients querying this gateway can read it
        try {
            NostrEventDto eventDto = new NostrEventDto(
                    request.id(),
                    request.pubkey(),
                    request.createdAt(),
                    request.kind(),
                    request.tags(),
                    request.content(),
                    request.sig()
            );
            nostrQueryPort.storeEvent(eventDto);
            LOGGER.debug("publish_signed_event stored_locally event_id={}", request.id());
        } catch (Exception e) {
            LOGGER.warn("publish_signed_event local_store_failed event_id={} error={}",
                    request.id(), e.getMessage());
            // Don't fail the request - publish succeeded
        }

        auditLogger.logIdentityOperation(principal, requestId, "publish_signed_event", pubkey, true);

        return ResponseEntity.noContent().build();
    }

    /**
     * Gets the contact list for a pubkey.
     *
     * @param pubkey the pubkey to get contacts for
     * @return the contact list response
     */
    @GetMapping("/{pubkey}/contacts")
    public ResponseEntity<ContactListResponse> getContacts(@PathVariable String pubkey) {
        LOGGER.debug("get_contacts_request pubkey={}", truncatePubkey(pubkey));

        List<String> contacts = profilePort.getContacts(pubkey).join();

        LOGGER.debug("get_contacts_response pubkey={} count={}", truncatePubkey(pubkey), contacts.size());

        return ResponseEntity.ok(ContactListResponse.of(pubkey, contacts));
    }

    // === Merchant Profile Operations ===

    /**
     * Gets the merchant profile for a pubkey.
     *
     * <p>Returns a not-merchant response when no merchant profile exists.</p>
     *
     * @param pubkey the pubkey to get merchant profile for
     * @return the merchant profile response
     */
    @GetMapping("/{pubkey}/merchant")
    public ResponseEntity<MerchantProfileResponse> getMerchantProfile(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_profile_request pubkey={}", truncatePubkey(pubkey));

        return profilePort.getMerchantProfile(pubkey).join()
                .map(profile -> ResponseEntity.ok(toMerchantResponse(pubkey, profile)))
                .orElseGet(() -> {
                    LOGGER.debug("get_merchant_profile_not_found pubkey={}", truncatePubkey(pubkey));
                    return ResponseEntity.ok(MerchantProfileResponse.notMerchant(pubkey));
                });
    }

    /**
     * Sets or updates the merchant profile for a pubkey.
     *
     * @param pubkey the pubkey to set merchant profile for
     * @param request the merchant profile request
     * @param requestId optional request ID for correlation
     * @return the updated merchant profile response
     */
    @PutMapping("/{pubkey}/merchant")
    public ResponseEntity<MerchantProfileResponse> setMerchantProfile(
            @PathVariable String pubkey,
            @Valid @RequestBody MerchantProfileRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("unknown");

        LOGGER.info("set_merchant_profile_request principal={} pubkey={} active={} request_id={}",
                truncatePubkey(principal), truncatePubkey(pubkey), request.active(), requestId);

        // Convert payment method codes to enum
        Set<PaymentMethod> paymentMethods = parsePaymentMethods(request.paymentMethods());

        // Build MerchantProfile from request
        MerchantProfile profile = MerchantProfile.builder()
                .active(request.active())
                .categories(request.categories() != null ? request.categories() : List.of())
                .storeDescription(request.storeDescription())
                .location(request.location())
                .operatingHours(request.operatingHours())
                .paymentMethods(paymentMethods)
                .voucherUnit(request.issuanceCurrency())
                .denominationCents(request.issuanceRatio())
                .build();

        profilePort.setMerchantProfile(pubkey, profile).join();

        auditLogger.logIdentityOperation(principal, requestId, "merchant_profile_update", pubkey, true);

        return ResponseEntity.ok(toMerchantResponse(pubkey, profile));
    }

    /**
     * Deletes the merchant profile for a pubkey.
     *
     * @param pubkey the pubkey to delete merchant profile for
     * @param requestId optional request ID for correlation
     * @return no content on success
     */
    @DeleteMapping("/{pubkey}/merchant")
    public ResponseEntity<Void> deleteMerchantProfile(
            @PathVariable String pubkey,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String principal = SecurityContext.getCurrentPrincipal().orElse("unknown");

        LOGGER.info("delete_merchant_profile_request principal={} pubkey={} request_id={}",
                truncatePubkey(principal), truncatePubkey(pubkey), requestId);

        profilePort.deleteMerchantProfile(pubkey).join();

        auditLogger.logIdentityOperation(principal, requestId, "merchant_profile_delete", pubkey, true);

        return ResponseEntity.noContent().build();
    }

    /**
     * Gets just the merchant status for a pubkey.
     *
     * <p>Lightweight endpoint that returns the merchant status, categories and
     * payment method codes without full profile details.</p>
     *
     * @param pubkey the pubkey to check
     * @return the merchant status response
     */
    @GetMapping("/{pubkey}/merchant/status")
    public ResponseEntity<MerchantStatusResponse> getMerchantStatus(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_status_request pubkey={}", truncatePubkey(pubkey));

        return profilePort.getMerchantProfile(pubkey).join()
                .map(profile -> ResponseEntity.ok(new MerchantStatusResponse(
                        pubkey,
                        true,
                        profile.isActive(),
                        profile.categories(),
                        paymentMethodCodes(profile.paymentMethods())
                )))
                .orElse(ResponseEntity.ok(MerchantStatusResponse.notMerchant(pubkey)));
    }

    /**
     * Gets the categories for a merchant.
     *
     * @param pubkey the pubkey to get categories for
     * @return the list of category slugs
     */
    @GetMapping("/{pubkey}/merchant/categories")
    public ResponseEntity<List<String>> getMerchantCategories(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_categories_request pubkey={}", truncatePubkey(pubkey));

        List<String> categories = profilePort.getMerchantCategories(pubkey).join();

        return ResponseEntity.ok(categories);
    }

    /**
     * Gets the payment methods for a merchant.
     *
     * @param pubkey the pubkey to get payment methods for
     * @return the set of payment method codes
     */
    @GetMapping("/{pubkey}/merchant/payment-methods")
    public ResponseEntity<Set<String>> getMerchantPaymentMethods(@PathVariable String pubkey) {
        LOGGER.debug("get_merchant_payment_methods_request pubkey={}", truncatePubkey(pubkey));

        Set<PaymentMethod> methods = profilePort.getMerchantPaymentMethods(pubkey).join();

        return ResponseEntity.ok(paymentMethodCodes(methods));
    }

    /**
     * Lists all available payment methods.
     *
     * @return the list of all payment methods
     */
    @GetMapping("/payment-methods")
    public ResponseEntity<List<PaymentMethodResponse>> listPaymentMethods() {
        LOGGER.debug("list_payment_methods_request");

        List<PaymentMethodResponse> methods = Arrays.stream(PaymentMethod.values())
                .map(pm -> new PaymentMethodResponse(pm.getCode(), pm.getDisplayName()))
                .toList();

        return ResponseEntity.ok(methods);
    }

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
                profile.getDenominationCents().orElse(null)
        );
    }

    private Set<String> paymentMethodCodes(Set<PaymentMethod> methods) {
        return methods.stream()
                .map(PaymentMethod::getCode)
                .collect(Collectors.toSet());
    }

    private Set<PaymentMethod> parsePaymentMethods(Set<String> codes) {
        if (codes == null || codes.isEmpty()) {
            return Set.of();
        }
        // Unknown codes are skipped
        return codes.stream()
                .map(PaymentMethod::fromCode)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toCollection(
                        () -> EnumSet.noneOf(PaymentMethod.class)
                ));
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }
}
