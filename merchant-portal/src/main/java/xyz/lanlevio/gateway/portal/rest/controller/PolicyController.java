package xyz.lanlevio.gateway.portal.rest.controller;

import jakarta.validation.Valid;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.policy.CreatePolicyRequest;
import xyz.lanlevio.gateway.api.dto.policy.PolicyListResponse;
import xyz.lanlevio.gateway.api.dto.policy.PolicyResponse;
import xyz.lanlevio.gateway.api.dto.policy.PolicyRuleDto;
import xyz.lanlevio.gateway.portal.rest.exception.AuthenticationRequiredException;
import xyz.lanlevio.gateway.portal.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.portal.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * REST controller for managing signing policies.
 * <p>
 * Provides endpoints for CRUD operations on signing policies:
 * - GET /api/v1/policies - List policies (paginated)
 * - POST /api/v1/policies - Create new policy
 * - GET /api/v1/policies/{id} - Get policy details
 * - DELETE /api/v1/policies/{id} - Delete policy
 * <p>
 * Requires 'coupon:issue' scope for all operations.
 * <p>
 * Thread-safe. Stateless controller.
 */
@RestController
@RequestMapping("/api/v1/policies")
@PreAuthorize("hasAuthority('coupon:issue')")
public class PolicyController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyController.class);

    private final CreatePolicyUseCase createPolicyUseCase;
    private final DeletePolicyUseCase deletePolicyUseCase;
    private final ListPoliciesUseCase listPoliciesUseCase;
    private final AuditLogger auditLogger;
    /**
     * Visibility in this controller rests only on this registry: a policy without an ownership row
     * can't be listed, fetched or deleted here.
     */
    private final PolicyOwnershipRegistry ownership;

    /**
     * Constructs a PolicyController.
     *
     * @param createPolicyUseCase  Use case for creating policies
     * @param deletePolicyUseCase  Use case for deleting policies
     * @param listPoliciesUseCase  Use case for listing policies
     * @param auditLogger          Audit logger
     * @param ownership            Registry mapping policy IDs to owner principals
     */
    public PolicyController(
            CreatePolicyUseCase createPolicyUseCase,
            DeletePolicyUseCase deletePolicyUseCase,
            ListPoliciesUseCase listPoliciesUseCase,
            AuditLogger auditLogger,
            PolicyOwnershipRegistry ownership) {
        this.createPolicyUseCase = createPolicyUseCase;
        this.deletePolicyUseCase = deletePolicyUseCase;
        this.listPoliciesUseCase = listPoliciesUseCase;
        this.auditLogger = auditLogger;
        this.ownership = ownership;
    }

    /**
     * Lists policies for the authenticated client (paginated, owner-scoped).
     * <p>
     * GET /api/v1/policies?page=1&page_size=20
     * <p>
     * Ownership is recorded at create time in {@link PolicyOwnershipRegistry};
     * this endpoint returns only the policies the caller created.
     *
     * @param page     Page number (1-indexed)
     * @param pageSize Number of items per page
     * @return Paginated list of owned policies
     */
    @GetMapping
    public ResponseEntity<PolicyListResponse> listPolicies(
            @RequestParam(name = "page", defaultValue = "1") int page,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize
    ) {
        // Resolved first, so an unauthenticated call fails before any use case runs.
        final String clientId = requireClientId();
        LOGGER.debug("list_policies_request client_id={} page={} page_size={}",
                clientId, page, pageSize);

        // Fetch all, then filter by ownership.
        List<SigningPolicy> policies = listPoliciesUseCase.execute().join()
                .stream()
                .filter(p -> ownership.isOwnedBy(p.getId(), clientId))
                .toList();

        // Apply pagination
        long start = page < 1 ? policies.size() : Math.max(0L, ((long) page - 1) * pageSize);

        // With page=3 and pageSize=20, start is 40 and items are owned policies 41 to 60. A page
        // past the end gives an empty list.
        List<PolicyResponse> items = policies.stream()
                .skip(start)
                .limit(Math.max(0, pageSize))
                .map(this::toResponse)
                .toList();

        // The total is the caller's owned count before paging, not the size of this page.
        PolicyListResponse response = new PolicyListResponse(items, policies.size(), page, pageSize);
        return ResponseEntity.ok(response);
    }

    /**
     * Creates a new signing policy.
     * <p>
     * POST /api/v1/policies
     *
     * @param request   Policy creation request
     * @param requestId Request ID for correlation (optional)
     * @return Created policy details
     */
    @PostMapping
    public ResponseEntity<PolicyResponse> createPolicy(
            @Valid @RequestBody CreatePolicyRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        final String clientId = requireClientId();
        // The client ID is read before the try, so a missing principal never reaches the
        // duplicate-name handling below.
        LOGGER.info("create_policy_request client_id={} name={} rule_count={} request_id={}",
                clientId, request.name(), request.rules().size(), requestId);

        try {
            // Convert DTO rules to domain rules
            List<PolicyRule> rules = request.rules().stream()
                    .map(this::toDomainRule)
                    .toList();

            // Convert expiration (null when not given)
            Duration expiration = request.expiresInSeconds() != null
                    ? Duration.ofSeconds(request.expiresInSeconds())
                    : null;

            // Create policy
            CreatePolicyUseCase.CreatePolicyRequest useCaseRequest =
                    new CreatePolicyUseCase.CreatePolicyRequest(
                            request.name(),
                            request.description(),
                            rules,
                            expiration
                    );

            // join() blocks this request thread until the use case completes.
            SigningPolicy policy = createPolicyUseCase.execute(useCaseRequest).join();

            // Record ownership BEFORE returning so a subsequent list/get is
            // immediately consistent with this caller.
            ownership.register(policy.getId(), clientId);

            // Audit log
            auditLogger.logIdentityOperation(clientId, requestId, "create_policy",
                    request.name(), true);

            // Ownership is registered before this response is built, so the creator sees the
            // policy at once.
            return ResponseEntity.status(HttpStatus.CREATED)
                    .body(toResponse(policy));

        } catch (Exception e) {
            // Check for duplicate name
            if (e.getMessage() != null && e.getMessage().contains("already exists")) {
                // Only duplicate-name failures get a failed audit entry here. Every other
                // exception is rethrown without one.
                auditLogger.logIdentityOperation(clientId, requestId, "create_policy",
                        request.name(), false);
                // Duplicates are recognised only by the "already exists" text in the message.
                // Changing that wording upstream turns a conflict into a plain rethrow.
                throw ResourceAlreadyExistsException.policy(request.name());
            }
            // Rethrows the original exception, so its type and handling are unchanged.
            throw e;
        }
    }

    /**
     * Gets policy details by ID (owner-scoped).
     * <p>
     * GET /api/v1/policies/{id}
     *
     * @param id Policy ID
     * @return Policy details, or 404 if not found or not owned by caller.
     */
    @GetMapping("/{id}")
    public ResponseEntity<PolicyResponse> getPolicy(@PathVariable("id") String id) {
        // Callers not authenticated are refused before the policy list is loaded.
        final String clientId = requireClientId();
        LOGGER.debug("get_policy_request client_id={} id={}", clientId, id);

        // Filters on ID first, then ownership. A policy owned by someone else gives the same 404
        // as one that doesn't exist.
        SigningPolicy policy = listPoliciesUseCase.execute().join()
                .stream()
                .filter(p -> p.getId().equals(id))
                .filter(p -> ownership.isOwnedBy(p.getId(), clientId))
                .findFirst()
                .orElseThrow(() -> ResourceNotFoundException.policy(id));

        return ResponseEntity.ok(toResponse(policy));
    }

    /**
     * Deletes a signing policy (owner-scoped).
     * <p>
     * DELETE /api/v1/policies/{id}
     *
     * @param id        Policy ID
     * @param requestId Request ID for correlation (optional)
     * @return 204 No Content on success, 404 if not found or not owned by caller.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deletePolicy(
            @PathVariable("id") String id,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        final String clientId = requireClientId();
        LOGGER.info("delete_policy_request client_id={} id={} request_id={}", clientId, id, requestId);

        // Refuse to delete policies the caller doesn't own — same 404 as a
        // missing policy so callers cannot enumerate other operators' rows.
        if (!ownership.isOwnedBy(id, clientId)) {
            // This failed attempt is audited here. The use case is never called for a policy the
            // caller doesn't own.
            auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, false);
            throw ResourceNotFoundException.policy(id);
        }

        try {
            // Reached only after the ownership check, so the use case is never asked to delete
            // another caller's policy.
            DeletePolicyUseCase.DeletePolicyResult result = deletePolicyUseCase.execute(id).join();

            if (!result.success()) {
                // An unsuccessful result is audited here and then rethrown by the first catch
                // below, so it gets exactly one audit entry.
                auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, false);
                throw ResourceNotFoundException.policy(id);
            }

            // Drop the ownership row before responding so a retry of
            // DELETE id is consistently 404 (we already verified ownership above).
            ownership.release(id);

            // Audit log
            auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, true);

            return ResponseEntity.noContent().build();

        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, including one from release(), is audited as failed and rethrown
            // unchanged.
            auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, false);
            throw e;
        }
    }

    private String requireClientId() {
        // The portal authenticates callers by Nostr pubkey, so the pubkey is the owning principal.
        // Its absence becomes AuthenticationRequiredException, so handlers never see a null caller.
        return SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(AuthenticationRequiredException::new);
    }

    /**
     * Converts a DTO rule to a domain rule.
     */
    private PolicyRule toDomainRule(PolicyRuleDto dto) {
        PolicyRule rule;

        // If both method and eventKind are set, method wins and eventKind is ignored.
        if (dto.method() != null) {
            // Method-based rule
            rule = dto.type() == PolicyRuleDto.RuleType.ALLOW
                    ? PolicyRule.allowMethod(dto.method())
                    : PolicyRule.denyMethod(dto.method());
        } else if (dto.eventKind() != null) {
            // Event-kind-based rule
            rule = dto.type() == PolicyRuleDto.RuleType.ALLOW
                    ? PolicyRule.allowEventKind(dto.eventKind())
                    : PolicyRule.denyEventKind(dto.eventKind());
        } else {
            // Thrown inside createPolicy's try, so it reaches the caller as this exception.
            throw new IllegalArgumentException("Rule must have either method or eventKind");
        }

        // Add usage limit
        if (dto.maxUsage() != null) {
            // With no maxUsage, the rule keeps whatever default the factory gave it.
            rule = rule.withMaxUsage(dto.maxUsage());
        }

        // Add description
        if (dto.description() != null) {
            rule = rule.withDescription(dto.description());
        }

        return rule;
    }

    /**
     * Converts a domain policy to a response DTO.
     */
    private PolicyResponse toResponse(SigningPolicy policy) {
        List<PolicyRuleDto> ruleDtos = policy.getRules().stream()
                .map(this::toRuleDto)
                .toList();

        // Client count is not tracked; always reported as 0
        int clientCount = 0;

        // Empty optionals become null fields, never Optional values.
        return new PolicyResponse(
                policy.getId(),
                policy.getName(),
                policy.getDescription().orElse(null),
                ruleDtos,
                policy.isActive(),
                policy.getCreatedAt(),
                policy.getExpiresAt().orElse(null),
                clientCount
        );
    }

    /**
     * Converts a domain rule to a DTO rule.
     */
    private PolicyRuleDto toRuleDto(PolicyRule rule) {
        // The domain and DTO rule types must share constant names. A domain type with no DTO
        // counterpart makes valueOf throw IllegalArgumentException.
        return new PolicyRuleDto(
                PolicyRuleDto.RuleType.valueOf(rule.getType().name()),
                rule.getMethod().orElse(null),
                rule.getEventKind().orElse(null),
                rule.getMaxUsage().orElse(null),
                rule.getDescription().orElse(null)
        );
    }
}
