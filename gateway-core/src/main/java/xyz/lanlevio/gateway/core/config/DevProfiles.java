package xyz.lanlevio.gateway.core.config;

import java.util.Set;

/**
 * Profile-based gating for dev-mode.
 *
 * <p>Dev mode bypasses cryptographic escrow-preimage verification and must
 * never be enabled in a production runtime. {@link DevModeGuard} enforces that
 * dev-mode is only honoured when the JVM was started under an explicitly
 * allowed dev/test Spring profile. In every other profile (e.g.
 * {@code production}, {@code default}, {@code staging}) setting
 * {@code gateway.dev-mode=true} is a hard startup error.
 */
public final class DevProfiles {

    /**
     * Spring profiles under which dev-mode is permitted to be enabled.
     * A runtime must be started with at least one of these active and with
     * <em>no</em> other profile to be eligible for dev mode.
     */
    public static final Set<String> ALLOWED = Set.of("dev", "local", "test");

    private DevProfiles() {
        // utility class
    }

    /**
     * Returns {@code true} if and only if at least one active profile is
     * present and every active profile is in {@link #ALLOWED}. Any active
     * profile outside the allowed set (most notably production/default/
     * staging) makes this {@code false}, which the {@link DevModeGuard}
     * treats as a hard refusal when {@code gateway.dev-mode=true}.
     */
    public static boolean isDevProfileActive(String... activeProfiles) {
        // A null array, as opposed to a single null entry, counts as no profile.
        if (activeProfiles == null) {
            return false;
        }
        boolean sawProfile = false;
        for (String profile : activeProfiles) {
            // Blank or null entries are skipped and not counted, so {"", null} gives false.
            if (profile == null || profile.trim().isEmpty()) {
                continue;
            }
            sawProfile = true;
            // Profiles are compared after trimming and lowercasing: " Dev " matches, while {"dev",
            // "prod"} is false because of "prod".
            if (!ALLOWED.contains(profile.trim().toLowerCase())) {
                return false;
            }
        }
        // This is false when every entry was skipped, so dev-mode needs at least one real profile.
        return sawProfile;
    }
}
