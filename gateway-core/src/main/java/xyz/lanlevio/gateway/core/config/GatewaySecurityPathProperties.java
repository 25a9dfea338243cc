package xyz.lanlevio.gateway.core.config;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configurable path sets for idempotency handling and NIP-98 authentication.
 */
@ConfigurationProperties(prefix = "gateway.security.paths")
public class GatewaySecurityPathProperties {

    /** Paths subject to idempotency handling. */
    private Set<String> idempotent = Set.of();

    /** Paths protected by NIP-98 authentication. */
    private Set<String> nip98Protected = Set.of();

    /** Public write paths for NIP-98 handling. */
    private Set<String> nip98PublicWrite = Set.of();

    /** Public read paths for NIP-98 handling. */
    private Set<String> nip98PublicRead = Set.of();

    /**
     * All four sets default to empty. Each setter stores the bound set as given, replacing the
     * default rather than adding to it. A path missing from a set gets none of that set's
     * handling.
     */
    public Set<String> getIdempotent() {
        return idempotent;
    }

    /**
     * Binding replaces the whole idempotent set.
     */
    public void setIdempotent(Set<String> idempotent) {
        this.idempotent = idempotent;
    }

    public Set<String> getNip98Protected() {
        return nip98Protected;
    }

    public void setNip98Protected(Set<String> nip98Protected) {
        this.nip98Protected = nip98Protected;
    }

    public Set<String> getNip98PublicWrite() {
        return nip98PublicWrite;
    }

    public void setNip98PublicWrite(Set<String> nip98PublicWrite) {
        this.nip98PublicWrite = nip98PublicWrite;
    }

    public Set<String> getNip98PublicRead() {
        return nip98PublicRead;
    }

    public void setNip98PublicRead(Set<String> nip98PublicRead) {
        this.nip98PublicRead = nip98PublicRead;
    }
}
