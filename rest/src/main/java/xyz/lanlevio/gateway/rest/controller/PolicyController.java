package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
import xyz.lanlevio.gateway.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * REST controller for signing policy endpoints.
 * Provides list, create, get and delete operations for policies.
 */
@RestController
@RequestMapping("/api/v1/policies")
public class PolicyController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyController.class);

    private final CreatePolicyUseCase createPolicyUseCase;
    private final DeletePolicyUseCase deletePolicyUseCase;
    private final ListPoliciesUseCase listPoliciesUseCase;
    private final AuditLogger auditLogger;

    public PolicyController(
            CreatePolicyUseCase createPolicyUseCase,
            DeletePolicyUseCase deletePolicyUseCase,
            ListPoliciesUseCase listPoliciesUseCase,
            AuditLogger auditLogger) {
        this.createPolicyUseCase = createPolicyUseCase;
        this.deletePolicyUseCase = deletePolicyUseCase;
        this.listPoliciesUseCase = listPoliciesUseCase;
        this.auditLogger = auditLogger;
    }

    /**
     * List all policies with pagination.
     *
     * @param page page number (1-indexed)
     * @param pageSize page size
     * @return list of policies
     */
    @GetMapping
    public ResponseEntity<PolicyListResponse> listPolicies(
            @RequestParam(name = "page", defaultValue = "1") int page,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {

        LOGGER.debug("list_policies_request page={} page_size={}", page, pageSize);

        // All policies are loaded and paginated in memory
        List<SigningPolicy> policies = listPoliciesUseCase.execute().join();

        // The product is computed as a long so a large page times pageSize does not wrap, and a
        // page of 0 or below gives a negative start that is clamped to 0. For example, page=3 with
        // pageSize=20 gives start 40, so items 41 to 60 are returned, and page=0 returns the first
        // 20. A pageSize of 0 or below makes the limit 0 and the list empty.
        long start = Math.max(0L, (long) (page - 1) * pageSize);
        List<PolicyResponse> items = policies.stream()
            .skip(start)
            .limit(Math.max(0, pageSize))
            .map(this::toResponse)
            .toList();

        // The total is the size of the full list before paging, and the requested page and
        // pageSize are echoed even when they run past the end and items is empty.
        PolicyListResponse response = new PolicyListResponse(items, policies.size(), page, pageSize);
        return ResponseEntity.ok(response);
    }

    /**
     * Create a new policy.
     *
     * @param request the policy creation request
     * @param requestId optional request ID for correlation
     * @return the created policy
     */
    @PostMapping
    public ResponseEntity<PolicyResponse> createPolicy(
            @Valid @RequestBody CreatePolicyRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // With no client in the security context this falls back to the string "unknown", and that
        // value is what the log and audit entries below record.
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("create_policy_request client_id={} name={} rule_count={} request_id={}",
            clientId, request.name(), request.rules().size(), requestId);

        try {
            // Convert DTO rules to domain rules
            List<PolicyRule> rules = request.rules().stream()
                .map(this::toDomainRule)
                .toList();

            // Convert expiration
            Duration expiration = request.expiresInSeconds() != null
                ? Duration.ofSeconds(request.expiresInSeconds())
                : null;

            // When expiresInSeconds is absent, a null expiration is handed to the use case.
            CreatePolicyUseCase.CreatePolicyRequest useCaseRequest =
                new CreatePolicyUseCase.CreatePolicyRequest(
                    request.name(),
                    request.description(),
                    rules,
                    expiration
                );

            // join blocks the request thread until the use case finishes and rethrows a failure
            // unchecked, wrapped in CompletionException.
            SigningPolicy policy = createPolicyUseCase.execute(useCaseRequest).join();

            auditLogger.logIdentityOperation(clientId, requestId, "create_policy", request.name(), true);

            return ResponseEntity.status(HttpStatus.CREATED).body(toResponse(policy));

        } catch (Exception e) {
            // Conflicts are detected only by the substring "already exists" in the exception
            // message. Such a failure is audited as unsuccessful and replaced with a conflict
            // exception carrying the requested name.
            if (e.getMessage() != null && e.getMessage().contains("already exists")) {
                auditLogger.logIdentityOperation(clientId, requestId, "create_policy", request.name(), false);
                throw ResourceAlreadyExistsException.policy(request.name());
            }
            throw e;
        }
    }

    /**
     * Get a policy by ID.
     *
     * Uses the list use case to find the policy by ID.
     *
     * @param id the policy ID
     * @return the policy details
     */
    @GetMapping("/{id}")
    public ResponseEntity<PolicyResponse> getPolicy(@PathVariable("id") String id) {

        LOGGER.debug("get_policy_request id={}", id);

        // List all policies and find by ID
        List<SigningPolicy> policies = listPoliciesUseCase.execute().join();

        // This is a linear scan that takes the first policy whose ID equals the path value, and it
        // throws the not-found exception when none matches.
        SigningPolicy policy = policies.stream()
            .filter(p -> p.getId().equals(id))
            .findFirst()
            .orElseThrow(() -> ResourceNotFoundException.policy(id));

        return ResponseEntity.ok(toResponse(policy));
    }

    /**
     * Delete a policy by ID.
     *
     * The delete use case operates on policy ID directly.
     *
     * @param id the policy ID
     * @param requestId optional request ID for correlation
     * @return no content on success
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deletePolicy(
            @PathVariable("id") String id,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("delete_policy_request client_id={} id={} request_id={}",
            clientId, id, requestId);

        try {
            DeletePolicyUseCase.DeletePolicyResult result =
                deletePolicyUseCase.execute(id).join();

            // An unsuccessful delete result is audited as a failure and then reported as not
            // found.
            if (!result.success()) {
                auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, false);
                throw ResourceNotFoundException.policy(id);
            }

            auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, true);
            return ResponseEntity.noContent().build();

        } catch (ResourceNotFoundException e) {
            // The not-found exception is rethrown here so that the general catch below does not
            // write a second failure audit entry for it.
            throw e;
        } catch (Exception e) {
            // Any other failure, including one raised by join, is audited as unsuccessful and
            // rethrown as is.
            auditLogger.logIdentityOperation(clientId, requestId, "delete_policy", id, false);
            throw e;
        }
    }

    /**
     * A method takes precedence over an event kind, so a DTO that sets both becomes a method rule
     * and its eventKind is dropped. Any type other than ALLOW, including null, produces a deny
     * rule.
     */
    private PolicyRule toDomainRule(PolicyRuleDto dto) {
        PolicyRule rule;

        if (dto.method() != null) {
            rule = dto.type() == PolicyRuleDto.RuleType.ALLOW
                ? PolicyRule.allowMethod(dto.method())
                : PolicyRule.denyMethod(dto.method());
        } else if (dto.eventKind() != null) {
            rule = dto.type() == PolicyRuleDto.RuleType.ALLOW
                ? PolicyRule.allowEventKind(dto.eventKind())
                : PolicyRule.denyEventKind(dto.eventKind());
        } else {
            throw new IllegalArgumentException("Rule must have either method or eventKind");
        }

        // Apply optional parameters
        if (dto.maxUsage() != null) {
            // The rule returned by each with call is assigned back to rule, so the optional max
            // usage and description take effect only through that returned value.
            rule = rule.withMaxUsage(dto.maxUsage());
        }
        if (dto.description() != null) {
            rule = rule.withDescription(dto.description());
        }

        return rule;
    }

    private PolicyResponse toResponse(SigningPolicy policy) {
        List<PolicyRuleDto> ruleDtos = policy.getRules().stream()
            .map(this::toRuleDto)
            .toList();

        // Optional description and expiry are unwrapped to null for the DTO, and the client count
        // is sent as the literal 0 rather than computed.
        return new PolicyResponse(
            policy.getId(),
            policy.getName(),
            policy.getDescription().orElse(null),
            ruleDtos,
            policy.isActive(),
            policy.getCreatedAt(),
            policy.getExpiresAt().orElse(null),
            0 // client_count
        );
    }

    private PolicyRuleDto toRuleDto(PolicyRule rule) {
        return new PolicyRuleDto(
            PolicyRuleDto.RuleType.valueOf(rule.getType().name()),
            rule.getMethod().orElse(null),
            rule.getEventKind().orElse(null),
            rule.getMaxUsage().orElse(null),
            rule.getDescription().orElse(null)
        );
    }
}
