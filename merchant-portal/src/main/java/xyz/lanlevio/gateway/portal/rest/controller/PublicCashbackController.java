package xyz.lanlevio.gateway.portal.rest.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.portal.rest.money.CurrencyUnit;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecord;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecordRepository;
import xyz.lanlevio.gateway.security.filter.ClientIpResolver;

/**
 * Public deep-link endpoint for the cashback claim preview.
 *
 * <p>Resolves {@code GET /api/v1/portal/cashback/public/{claimRef}} to a
 * {@link PublicCashbackResponse} body, or 404 when no record matches the
 * {@code claim_ref}.</p>
 *
 * <p><strong>No auth required.</strong> CORS is enabled for any origin so a
 * page on a different host can fetch the endpoint. Requests are rate-limited
 * per client IP via {@link CashbackByCodeRateLimiter}.</p>
 */
@RestController
@RequestMapping("/api/v1/portal/cashback/public")
@CrossOrigin(
        origins = "*",
        methods = { RequestMethod.GET, RequestMethod.OPTIONS },
        allowedHeaders = "*",
        allowCredentials = "false",
        maxAge = 3600
)
public class PublicCashbackController {

    private static final Logger LOG = LoggerFactory.getLogger(PublicCashbackController.class);

    /**
     * Plausibility check on the claim reference: 16 to 128 URL-safe characters.
     * Anything else is rejected before it reaches the database.
     */
    private static final Pattern CLAIM_REF = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");

    private final CashbackRecordRepository repo;
    private final CashbackByCodeRateLimiter rateLimiter;
    private final ClientIpResolver clientIpResolver;

    public PublicCashbackController(CashbackRecordRepository repo,
                                    CashbackByCodeRateLimiter rateLimiter,
                                    @Value("${gateway.security.trusted-proxy-count:0}") int trustedProxyCount) {
        this.repo = repo;
        this.rateLimiter = rateLimiter;
        // trustedProxyCount comes from gateway.security.trusted-proxy-count and is 0 when the
        // property is unset.
        this.clientIpResolver = new ClientIpResolver(trustedProxyCount);
    }

    /**
     * Public cashback preview. Resolves the record by {@code claim_ref}
     * and projects a stable wire shape. 404 when no record matches;
     * 429 when the per-IP bucket is empty.
     */
    @GetMapping("/{claimRef}")
    public ResponseEntity<PublicCashbackResponse> get(
            @PathVariable String claimRef,
            HttpServletRequest request) {
        String clientIp = clientIpResolver.resolve(request);
        // The rate check runs before the format check, so malformed references still draw from the
        // caller's bucket. A null IP falls back to one "unknown" key that all such callers share.
        CashbackByCodeRateLimiter.Decision decision = rateLimiter.check(clientIp != null ? clientIp : "unknown", null);
        if (!decision.allowed()) {
            // Neither the client IP nor the claim reference is logged on a throttle.
            LOG.warn("public_cashback throttled retry_after_s={}", decision.retryAfterSeconds());
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header("Retry-After", String.valueOf(decision.retryAfterSeconds()))
                    .build();
        }
        // A malformed reference gets the same 404 as an unknown one and never reaches the
        // repository, so the two cases look alike from outside.
        if (claimRef == null || !CLAIM_REF.matcher(claimRef).matches()) {
            return ResponseEntity.notFound().build();
        }
        Optional<CashbackRecord> opt = repo.findByClaimRef(claimRef);
        if (opt.isEmpty()) {
            // The pattern guarantees at least 16 characters here, so only the first 8 reach the
            // log.
            LOG.debug("public_cashback not_found claim_ref_prefix={}",
                    claimRef.length() > 8 ? claimRef.substring(0, 8) : claimRef);
            return ResponseEntity.notFound().build();
        }
        CashbackRecord rec = opt.get();
        // The output is lowercase hex with two characters per byte; a 32-byte key becomes 64
        // characters.
        String issuerHex = HexFormat.of().formatHex(rec.getMerchantPubkey());
        return ResponseEntity.ok(new PublicCashbackResponse(
                rec.getClaimRef(),
                rec.getStatus().name(),
                rec.getAmountMinor(),
                rec.getUnit(),
                CurrencyUnit.decimalsFor(rec.getUnit()),
                rec.getMemo(),
                rec.getExpiresAt(),
                rec.getClaimedAt(),
                rec.getRevokedAt(),
                issuerHex));
    }

    /**
     * Wire-form response for the public claim preview.
     *
     * <p>{@code issuerPubkey} is the merchant's pubkey as lowercase hex.</p>
     *
     * <p>{@code decimals} is the fraction-digit count of {@code unit} as
     * resolved by {@link CurrencyUnit#decimalsFor}, so the client does not
     * have to map the unit code itself; {@code amountMinor} is in minor
     * units.</p>
     */
    public record PublicCashbackResponse(
            String claimRef,
            String status,
            long amountMinor,
            String unit,
            int decimals,
            String memo,
            Instant expiresAt,
            Instant claimedAt,
            Instant revokedAt,
            String issuerPubkey
    ) {}
}
