package xyz.lanlevio.gateway.core.config;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.nap.server.acl.PermissionDefinition;
import xyz.lanlevio.nap.server.acl.PermissionRegistry;
import xyz.lanlevio.nap.server.acl.PermissionRegistryValidator;
import xyz.lanlevio.nap.server.acl.RoleDefinition;

/**
 * The coupon permission registry and the roles built from it.
 *
 * <p>Maintenance: a permission id added here must be added to {@link ImaniPermissions} too.
 */
@Configuration
public class ImaniPermissionRegistryConfig {

    public static final String APP_ID = "gateway-core";

    @Bean
    public PermissionRegistry imaniPermissionRegistry() {
        // Each role names only ids from the permission list above. The merchant's four ids include
        // both customer ids, so a merchant can do everything a customer can. ROLE_CUSTOMER is
        // passed last, after the role list.
        PermissionRegistry registry = PermissionRegistry.of(
                APP_ID,
                List.of(
                        new PermissionDefinition(ImaniPermissions.COUPON_ISSUE, "Issue a coupon to a customer", false),
                        new PermissionDefinition(ImaniPermissions.COUPON_REDEEM, "Take coupons as payment", false),
                        new PermissionDefinition(ImaniPermissions.COUPON_PAY, "Spend coupons with a merchant", false),
                        new PermissionDefinition(ImaniPermissions.COUPON_RECEIVE, "Receive coupons into a wallet", false)
                ),
                List.of(
                        // A customer holds and spends; they do not issue.
                        new RoleDefinition(
                                ImaniPermissions.ROLE_CUSTOMER,
                                "Holds and spends coupons",
                                Set.of(ImaniPermissions.COUPON_PAY, ImaniPermissions.COUPON_RECEIVE)
                        ),
                        // A merchant can also issue and redeem.
                        new RoleDefinition(
                                ImaniPermissions.ROLE_MERCHANT,
                                "Issues coupons and takes them as payment",
                                Set.of(
                                        ImaniPermissions.COUPON_ISSUE,
                                        ImaniPermissions.COUPON_REDEEM,
                                        ImaniPermissions.COUPON_PAY,
                                        ImaniPermissions.COUPON_RECEIVE
                                )
                        )
                ),
                ImaniPermissions.ROLE_CUSTOMER
        );
        // Validate eagerly so a bad registry fails at startup.
        PermissionRegistryValidator.validate(registry);
        // Validation has already run by this point, so a registry that fails it throws during bean
        // creation and stops the context before anything can inject it.
        return registry;
    }
}
