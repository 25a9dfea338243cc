package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response DTO for token validation operations.
 * Includes proof-level state information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenValidateResponse(

        boolean valid,

        String state,

        List<ProofState> proofs
) {

    /**
     * Defensive, unmodifiable copy of proofs; {@code null} stays {@code null}.
     */
    public TokenValidateResponse {
        // List.copyOf throws NullPointerException on a null element, so a proofs list containing
        // null fails construction. Later changes to the caller's list are not seen here.
        proofs = proofs == null ? null : List.copyOf(proofs);
    }

    public record ProofState(
            String y,
            String state
    ) {
    }
}
