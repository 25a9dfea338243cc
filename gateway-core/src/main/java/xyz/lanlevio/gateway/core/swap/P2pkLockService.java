/*
 * Re-locks a serialized Cashu v4 token to a P2PK pubkey. The input is validated and deserialized,
 * and the proofs from every token data entry are flattened into one list. MintSwapService then
 * swaps that list for outputs of the same amounts, each secret coming from a generator that builds
 * a new P2PKSecret from the pubkey bytes. The mint URL, the unit and the first keyset id found are
 * reused to build a single-entry token, which is serialized and returned. Malformed input surfaces
 * as InvalidTokenException, and mint failures are logged and rethrown as WalletOperationException.
 */
package xyz.lanlevio.gateway.core.swap;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.TokenV4.TokenData;
import xyz.lanlevio.cashu.common.TokenV4.TokenData.TokenProof;
import xyz.lanlevio.cashu.common.nut11.P2PKSecret;

/**
 * Re-locks a serialized Cashu v4 token (potentially multi-proof, possibly multi-tokenData)
 * to the supplied P2PK pubkey by swapping its proofs at the mint.
 *
 * <p>Each output proof's secret is an independent NUT-11 P2PKSecret built from the
 * lock pubkey.
 */
@Service
public class P2pkLockService {

    private static final Logger log = LoggerFactory.getLogger(P2pkLockService.class);

    private final MintSwapService mintSwapService;

    public P2pkLockService(MintSwapService mintSwapService) {
        this.mintSwapService = Objects.requireNonNull(mintSwapService, "mintSwapService");
    }

    /**
     * @param sendToken         serialized Cashu v4 token
     * @param lockPubkeyHex     P2PK pubkey as hex, optionally prefixed with "0x"
     * @return serialized Cashu v4 token whose proofs each carry a P2PKSecret built from the
     *         given pubkey. Same amount, same keyset, same mint.
     * @throws xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException if the input
     *         token is blank or malformed, has no proofs, no keyset id, or no mint URL
     * @throws xyz.lanlevio.gateway.api.port.WalletPort.WalletOperationException for
     *         mint-side failures (mint unavailable, swap rejected)
     */
    public String lockTokenToP2pk(String sendToken, String lockPubkeyHex) {
        if (sendToken == null || sendToken.isBlank()) {
            throw new xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException(
                    "P2PK lock failed. Reason: sendToken is blank. " +
                    "Suggestion: pass a non-empty Cashu V4 token.");
        }
        // A blank pubkey raises IllegalArgumentException, not the InvalidTokenException used for
        // problems with the token itself.
        if (lockPubkeyHex == null || lockPubkeyHex.isBlank()) {
            throw new IllegalArgumentException("lockPubkeyHex must not be blank");
        }

        TokenV4 inputToken;
        // Any exception from deserialization, runtime ones included, is wrapped so callers see one
        // invalid-token type carrying the cause's message.
        try {
            inputToken = TokenV4.deserialize(sendToken);
        } catch (Exception e) {
            throw new xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException(
                    "P2PK lock failed. Reason: input token deserialization failed (" +
                    e.getMessage() + "). Suggestion: verify the token format is valid.");
        }

        String mintUrl = inputToken.getMintUrl();
        String unit = inputToken.getUnit();
        if (mintUrl == null || mintUrl.isBlank()) {
            throw new xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException(
                    "P2PK lock failed. Reason: input token has no mint URL.");
        }

        // The keyset id is checked before the proofs, so a token lacking both reports the missing
        // keyset id.
        byte[] keysetId = extractKeysetId(inputToken);
        List<TokenProof> inputProofs = collectAllProofs(inputToken);
        if (inputProofs.isEmpty()) {
            throw new xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException(
                    "P2PK lock failed. Reason: input token contains no proofs.");
        }

        // 1:1 swap — preserve per-proof amounts.
        List<Long> outputAmounts = inputProofs.stream()
                .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                .toList();
        // Null amounts count as 0. For example, proofs of 8, 4 and 1 give output amounts [8, 4, 1]
        // and a total of 13. The total is only logged.
        long totalAmount = outputAmounts.stream().mapToLong(Long::longValue).sum();

        // Pubkey hex → binary for P2PKSecret.
        String normalizedHex = lockPubkeyHex.startsWith("0x")
                ? lockPubkeyHex.substring(2) : lockPubkeyHex;
        // Only a lowercase "0x" prefix is stripped; parseHex throws IllegalArgumentException on
        // odd length or non-hex characters, and that exception is not wrapped.
        byte[] lockPubkeyBytes = HexFormat.of().parseHex(normalizedHex);

        // The amount argument is ignored, so every output secret locks to the same pubkey; each
        // call constructs a new P2PKSecret.
        Function<Long, String> secretGenerator = amount -> new P2PKSecret(lockPubkeyBytes).toString();

        // The pubkey is logged only in redacted form.
        log.info("p2pk_lock_swap_start mint_url={} input_proof_count={} total_amount={} lock_pubkey_preview={}",
                mintUrl, inputProofs.size(), totalAmount, redact(normalizedHex));

        List<TokenProof> lockedProofs;
        try {
            // Only these two swap exceptions are translated; anything else thrown by the swap
            // propagates unchanged.
            lockedProofs = mintSwapService.swap(mintUrl, inputProofs, outputAmounts, keysetId, secretGenerator);
        } catch (MintSwapService.MintUnavailableException e) {
            log.error("p2pk_lock_swap_mint_unavailable mint_url={} error={}", mintUrl, e.getMessage());
            throw new xyz.lanlevio.gateway.api.port.WalletPort.WalletOperationException(
                    "P2PK lock failed. Reason: mint unavailable (" + e.getMessage() + "). " +
                    "Suggestion: try again later.");
        } catch (MintSwapService.SwapRejectedException e) {
            log.error("p2pk_lock_swap_rejected mint_url={} error={}", mintUrl, e.getMessage());
            throw new xyz.lanlevio.gateway.api.port.WalletPort.WalletOperationException(
                    "P2PK lock failed. Reason: " + e.getMessage() + ". " +
                    "Suggestion: verify the source proofs are unspent.");
        }

        log.info("p2pk_lock_swap_done mint_url={} output_proof_count={}", mintUrl, lockedProofs.size());

        // The output reuses the input's mint URL and unit with the locked proofs.
        return buildToken(mintUrl, unit, keysetId, lockedProofs);
    }

    /**
     * Returns the keyset id of the first entry that has one; that single id is passed to the swap
     * and written into the output for all proofs.
     */
    private static byte[] extractKeysetId(TokenV4 token) {
        for (TokenData data : token.getTokenDataList()) {
            if (data.getKeySetId() != null) return data.getKeySetId();
        }
        throw new xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException(
                "P2PK lock failed. Reason: input token has no keyset id.");
    }

    private static List<TokenProof> collectAllProofs(TokenV4 token) {
        List<TokenProof> proofs = new ArrayList<>();
        // A null list yields no proofs, which the caller turns into a "no proofs" error.
        if (token.getTokenDataList() == null) return proofs;
        for (TokenData data : token.getTokenDataList()) {
            if (data.getProofs() != null) proofs.addAll(data.getProofs());
        }
        return proofs;
    }

    /**
     * All proofs go into one TokenData, so an input with several entries comes back as a single
     * entry.
     */
    private static String buildToken(String mintUrl, String unit, byte[] keysetId, List<TokenProof> proofs) {
        TokenV4 token = new TokenV4();
        token.setMintUrl(mintUrl);
        token.setUnit(unit);
        TokenData tokenData = new TokenData();
        tokenData.setKeySetId(keysetId);
        tokenData.setProofs(proofs);
        token.setTokenDataList(List.of(tokenData));
        return token.serialize(false);
    }

    /**
     * Keeps the first and last four characters, so a 66-character key logs as "02ab...ef12".
     * Anything shorter than 8 characters shows a placeholder, which keeps short values from
     * appearing whole.
     */
    private static String redact(String hex) {
        if (hex == null || hex.length() < 8) return "<too-short>";
        return hex.substring(0, 4) + "..." + hex.substring(hex.length() - 4);
    }
}
