/*
 * Serves the /web pages where a logged-in user manages their own API keys. Each handler takes the
 * client id from the authenticated GatewayUserDetails and hands it to ApiKeyStore, so the id in
 * the session picks which keys are listed, created, checked or rotated. The bean exists only when
 * gateway.web.enabled is "true"; if the property is missing, the controller is not registered. The
 * create, revoke and rotate handlers put their outcome into flash attributes and redirect to
 * /web/dashboard, which then renders that outcome beside the refreshed key list. A plain key from
 * create or rotate travels only as a flash attribute, so it appears on the single page load that
 * follows the redirect.
 */
package xyz.lanlevio.gateway.core.web;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

import xyz.lanlevio.gateway.core.security.GatewayUserDetails;
import xyz.lanlevio.gateway.core.service.UserService;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Controller for the web dashboard.
 * Provides API key management (list, create, revoke, rotate).
 */
@Controller
@RequestMapping("/web")
@ConditionalOnProperty(name = "gateway.web.enabled", havingValue = "true", matchIfMissing = false)
public class DashboardController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardController.class);

    private final ApiKeyStore apiKeyStore;
    private final UserService userService;

    public DashboardController(ApiKeyStore apiKeyStore, UserService userService) {
        this.apiKeyStore = apiKeyStore;
        this.userService = userService;
    }

    /**
     * Dashboard home page showing API keys.
     */
    @GetMapping("/dashboard")
    public String dashboard(@AuthenticationPrincipal GatewayUserDetails userDetails, Model model) {
        // Reads the client id from the principal; every store call in this class is scoped by the
        // id taken from it.
        String clientId = userDetails.getClientId();
        LOGGER.debug("dashboard_controller dashboard_view client_id={}", clientId);

        // Record login
        userService.recordLogin(userDetails.getUsername());

        // Get user's API keys
        List<ApiKeyStore.ApiKeyInfo> keys = apiKeyStore.listByClientId(clientId);

        // Spring MVC merges flash attributes (newKey, newKeyId, message, error) from the
        // redirecting POST handlers into this model before the method runs. The view therefore
        // sees them alongside these values. The recordLogin call above runs on every view of this
        // page, including each redirect back after a key action.
        model.addAttribute("displayName", userDetails.getDisplayName());
        model.addAttribute("email", userDetails.getUsername());
        model.addAttribute("clientId", clientId);
        model.addAttribute("keys", keys);

        return "dashboard";
    }

    /**
     * Create a new API key.
     */
    @PostMapping("/keys/create")
    public String createKey(
            @AuthenticationPrincipal GatewayUserDetails userDetails,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String description,
            @RequestParam(required = false) String permissions,
            @RequestParam(required = false) Integer expirationDays,
            RedirectAttributes redirectAttributes) {

        String clientId = userDetails.getClientId();
        LOGGER.debug("dashboard_controller create_key_attempt client_id={}", clientId);

        // Parsing, expiry calculation and creation all sit in one try. Any exception becomes a
        // flash error carrying its message, and the user is redirected instead of getting an error
        // page.
        try {
            // Parse permissions (comma-separated)
            Set<String> permissionSet = parsePermissions(permissions);

            // Calculate expiration
            Instant expiresAt = null;
            // An absent, zero or negative day count leaves expiresAt null, so the key is created
            // with no expiry. For example, 30 gives now plus 30 periods of 24 hours.
            if (expirationDays != null && expirationDays > 0) {
                expiresAt = Instant.now().plus(expirationDays, ChronoUnit.DAYS);
            }

            // Create key
            ApiKeyStore.ApiKeyCreateCommand command = new ApiKeyStore.ApiKeyCreateCommand(
                    clientId,
                    permissionSet,
                    ApiKeyAuthentication.RateLimitConfig.DEFAULT,
                    name,
                    description,
                    expiresAt
            );

            // The result carries both the plain key and its id; only the id goes to the log.
            ApiKeyStore.ApiKeyCreationResult result = apiKeyStore.create(command);
            LOGGER.info("dashboard_controller create_key_success client_id={} key_id={}",
                    clientId, result.apiKeyId());

            // The plain key is held in flash storage for the next request only, which is what the
            // "won't be shown again" message relies on.
            redirectAttributes.addFlashAttribute("newKey", result.apiKey());
            redirectAttributes.addFlashAttribute("newKeyId", result.apiKeyId());
            redirectAttributes.addFlashAttribute("message", "API key created successfully. Copy it now - it won't be shown again!");

        } catch (Exception e) {
            // The throwable is passed last after the placeholders, so SLF4J logs its stack trace
            // as well as the message.
            LOGGER.error("dashboard_controller create_key_failed client_id={} error={}", clientId, e.getMessage(), e);
            redirectAttributes.addFlashAttribute("error", "Failed to create API key: " + e.getMessage());
        }

        return "redirect:/web/dashboard";
    }

    /**
     * Revoke an API key.
     */
    @PostMapping("/keys/{keyId}/revoke")
    public String revokeKey(
            @AuthenticationPrincipal GatewayUserDetails userDetails,
            @PathVariable String keyId,
            RedirectAttributes redirectAttributes) {

        String clientId = userDetails.getClientId();
        LOGGER.debug("dashboard_controller revoke_key_attempt client_id={} key_id={}", clientId, keyId);

        // Verify key belongs to this user
        Optional<ApiKeyStore.ApiKeyInfo> keyInfo = apiKeyStore.findById(keyId, clientId);
        // The lookup includes the caller's client id, and an empty result stops the request before
        // revoke is reached.
        if (keyInfo.isEmpty()) {
            redirectAttributes.addFlashAttribute("error", "API key not found");
            return "redirect:/web/dashboard";
        }

        // revoke receives only the key id, so the findById check above is what ties this call to
        // the caller.
        boolean revoked = apiKeyStore.revoke(keyId);
        if (revoked) {
            LOGGER.info("dashboard_controller revoke_key_success client_id={} key_id={}", clientId, keyId);
            redirectAttributes.addFlashAttribute("message", "API key revoked successfully");
        } else {
            redirectAttributes.addFlashAttribute("error", "Failed to revoke API key");
        }

        return "redirect:/web/dashboard";
    }

    /**
     * Rotate an API key.
     */
    @PostMapping("/keys/{keyId}/rotate")
    public String rotateKey(
            @AuthenticationPrincipal GatewayUserDetails userDetails,
            @PathVariable String keyId,
            @RequestParam(defaultValue = "60") int gracePeriodMinutes,
            RedirectAttributes redirectAttributes) {

        String clientId = userDetails.getClientId();
        LOGGER.debug("dashboard_controller rotate_key_attempt client_id={} key_id={} grace_period={}",
                clientId, keyId, gracePeriodMinutes);

        // rotate takes the client id itself, so no separate lookup precedes it, and an empty
        // Optional covers every failure case. The grace period defaults to 60 minutes; a value of
        // 90 becomes a 90-minute Duration during which the old key stays valid.
        Optional<ApiKeyStore.ApiKeyCreationResult> result = apiKeyStore.rotate(keyId, clientId,
                Duration.ofMinutes(gracePeriodMinutes));

        if (result.isPresent()) {
            LOGGER.info("dashboard_controller rotate_key_success client_id={} old_key_id={} new_key_id={}",
                    clientId, keyId, result.get().apiKeyId());

            // As in createKey, the new plain key is passed on through flash storage only.
            redirectAttributes.addFlashAttribute("newKey", result.get().apiKey());
            redirectAttributes.addFlashAttribute("newKeyId", result.get().apiKeyId());
            redirectAttributes.addFlashAttribute("message",
                    "API key rotated. Old key valid for " + gracePeriodMinutes + " minutes. Copy the new key now!");
        } else {
            redirectAttributes.addFlashAttribute("error", "Failed to rotate API key");
        }

        return "redirect:/web/dashboard";
    }

    /**
     * A null or blank string grants the single wildcard permission "*". Otherwise the string is
     * split on commas and each piece is trimmed, and repeated names collapse into one set entry.
     * For example, " read , write,read" gives {"read", "write"}. A piece between two adjacent
     * commas stays as an empty entry, while trailing empty pieces are dropped by split.
     */
    private Set<String> parsePermissions(String permissions) {
        if (permissions == null || permissions.isBlank()) {
            return Set.of("*");
        }

        return Arrays.stream(permissions.split(","))
                .map(String::trim)
                .collect(Collectors.toUnmodifiableSet());
    }
}
