// Stand-in for the NAP library (xyz.lanlevio.nap.spring.config): see the README's stubs section.
package xyz.lanlevio.nap.spring.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * NAP settings under {@code nap.*}.
 *
 * @param enabled                   whether the app wires its NAP stores and resolver
 * @param cookie                    the session cookie
 * @param maxBodyBytes              largest body accepted by the login completion endpoint
 * @param protectedPathPrefixes     paths on which the session cookie authenticates
 * @param aclRefreshIntervalSeconds how long a session's roles and permissions stand before re-resolution
 * @param sessionIdleTtlSeconds     idle lifetime of a session, slid forward on use
 * @param sessionAbsoluteTtlSeconds lifetime of a session from sign-in
 * @param challengeTtlSeconds       lifetime of a login challenge
 */
@ConfigurationProperties("nap")
public record NapProperties(
        @DefaultValue("false") boolean enabled,
        @DefaultValue Cookie cookie,
        @DefaultValue("65536") int maxBodyBytes,
        @DefaultValue({"/api/", "/internal/"}) List<String> protectedPathPrefixes,
        @DefaultValue("300") long aclRefreshIntervalSeconds,
        @DefaultValue("1800") int sessionIdleTtlSeconds,
        @DefaultValue("86400") int sessionAbsoluteTtlSeconds,
        @DefaultValue("300") int challengeTtlSeconds) {

    public record Cookie(@DefaultValue("session") String name, @DefaultValue("true") boolean secure) {
    }
}
