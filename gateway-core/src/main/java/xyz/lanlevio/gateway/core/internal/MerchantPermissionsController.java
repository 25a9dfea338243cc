package xyz.lanlevio.gateway.core.internal;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.service.MerchantAclService;
import xyz.lanlevio.nap.core.AclDecision;

/**
 * Returns the permissions {@link MerchantAclService} grants a Nostr pubkey, for service
 * callers such as the merchant portal. A denied pubkey yields a 403 error body.
 *
 * <p>Target: {@code GET /internal/v1/merchants/{pubkey}/permissions}</p>
 */
@RestController
@RequestMapping("/internal/v1/merchants")
public class MerchantPermissionsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(MerchantPermissionsController.class);

    private final MerchantAclService aclService;

    public MerchantPermissionsController(MerchantAclService aclService) {
        this.aclService = aclService;
    }

    @GetMapping("/{pubkey}/permissions")
    public ResponseEntity<?> permissions(@PathVariable String pubkey) {
        AclDecision decision = aclService.resolve(null, pubkey);
        if (decision == null || !decision.allowed()) {
            LOGGER.debug("merchant_permissions_denied pubkey={}", pubkey);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of(
                    "error_code", "MERCHANT_DENIED",
                    "error_message", "The pubkey is denied"));
        }
        List<String> permissions = decision.permissions() != null ? decision.permissions() : List.of();
        return ResponseEntity.ok(new MerchantPermissionsResponse(pubkey, permissions));
    }

    /** Field names are single words, so they read the same under any naming strategy. */
    public record MerchantPermissionsResponse(String pubkey, List<String> permissions) {}
}
