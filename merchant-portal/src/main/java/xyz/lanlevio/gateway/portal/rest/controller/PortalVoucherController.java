package xyz.lanlevio.gateway.portal.rest.controller;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import jakarta.validation.Valid;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.burn.RetryBurnResponse;
import xyz.lanlevio.gateway.api.dto.portal.CreatePortalVouchersRequest;
import xyz.lanlevio.gateway.api.dto.portal.CreatePortalVouchersResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalIssuanceLimitsResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherDetailResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherItem;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherListResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;
import xyz.lanlevio.gateway.api.dto.portal.RevokeVoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitPlan;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.PortalCampaignPort;
import xyz.lanlevio.gateway.api.port.PortalDashboardPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.portal.rest.client.CustomerWalletClient;
import xyz.lanlevio.gateway.portal.rest.exception.AuthenticationRequiredException;
import xyz.lanlevio.gateway.portal.rest.export.CsvSafe;
import xyz.lanlevio.gateway.portal.rest.money.CurrencyUnit;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST API controller for portal voucher management.
 *
 * <p>This controller provides endpoints for listing, viewing, creating,
 * and revoking vouchers.</p>
 *
 * <p><b>Authorization:</b> All endpoints require the {@code coupon:issue} authority.</p>
 *
 * <p><b>List/Detail:</b> Data comes from {@link PortalDashboardPort}.
 * Revoke delegates to {@link WalletPort}. Burn retry delegates to
 * {@link BurnPort}.</p>
 */
@RestController
@RequestMapping("/api/v1/portal/vouchers")
@PreAuthorize("hasAuthority('coupon:issue')")
public class PortalVoucherController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalVoucherController.class);

    private final PortalDashboardPort dashboardPort;
    private final PortalCampaignPort campaignPort;
    private final WalletPort walletPort;
    private final BurnPort burnPort;
    private final String claimUrlBase;
    private final WarrantObservability warrantObservability;
    /**
     * An authority of the form voucher:issue:<stallPubkey> marks enrollment for a specific stall.
     */
    private static final String DELEGATED_ISSUE_PREFIX = "voucher:issue:";

    public PortalVoucherController(
            PortalDashboardPort dashboardPort,
            PortalCampaignPort campaignPort,
            WalletPort walletPort,
            BurnPort burnPort,
            @Value("${gateway.portal.claim-url-base:https://app.portal.example}") String claimUrlBase,
            ObjectProvider<MeterRegistry> meterRegistry
    ) {
        this.dashboardPort = dashboardPort;
        this.campaignPort = campaignPort;
        this.walletPort = walletPort;
        this.burnPort = burnPort;
        this.claimUrlBase = claimUrlBase;
        // Falls back to an in-memory registry when none is configured; the closed-domain
        // series are registered up front.
        this.warrantObservability = new WarrantObservability(
                meterRegistry.getIfAvailable(SimpleMeterRegistry::new));
        this.warrantObservability.registerClosedDomainSeries();
    }

    /**
     * Lists vouchers for the authenticated merchant with optional filtering.
     *
     * @param status            comma-separated list of statuses to filter by
     * @param campaignId        optional campaign filter
     * @param search            free-text search
     * @param deliveryStatus    optional delivery status filter
     * @param from              optional lower bound for createdAt
     * @param to                optional upper bound for createdAt
     * @param expiresWithinDays optional filter: vouchers expiring within N days
     * @param limit             maximum number of results (default: 50)
     * @param cursor            pagination cursor
     * @return list of vouchers with pagination info
     */
    @GetMapping
    public ResponseEntity<PortalVoucherListResponse> listVouchers(
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "campaign_id", required = false) String campaignId,
            @RequestParam(value = "search", required = false) String search,
            @RequestParam(value = "delivery_status", required = false) String deliveryStatus,
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to,
            @RequestParam(value = "expires_within_days", required = false) Integer expiresWithinDays,
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @RequestParam(value = "cursor", required = false) String cursor
    ) {
        String pubkey = requirePubkey();

        List<PortalVoucherStatus> statuses = null;
        if (status != null && !status.isBlank()) {
            // Statuses are split on commas and trimmed, and matching is case-sensitive. A trailing
            // comma is dropped by split, but an empty middle entry such as "ISSUED,,REVOKED" fails
            // parsing. A null list means no status filter.
            statuses = Arrays.stream(status.split(","))
                    .map(String::trim)
                    .map(PortalVoucherController::parseVoucherStatus)
                    .toList();
        }

        PortalDashboardPort.VoucherFilter filter = new PortalDashboardPort.VoucherFilter(
                statuses, campaignId, search, deliveryStatus,
                from, to, expiresWithinDays, limit, cursor);

        PortalVoucherListResponse response = dashboardPort.listVouchers(pubkey, filter);
        return ResponseEntity.ok(response);
    }

    /**
     * Exports vouchers as CSV, fetching pages until about 5000 rows are collected.
     *
     * <p>Pagination is handled server-side — a single request returns the complete dataset.</p>
     *
     * @param status            comma-separated list of statuses to filter by
     * @param campaignId        optional campaign filter
     * @param search            free-text search
     * @param deliveryStatus    optional delivery status filter
     * @param from              optional lower bound for createdAt
     * @param to                optional upper bound for createdAt
     * @param expiresWithinDays optional filter: vouchers expiring within N days
     * @return CSV file as attachment
     */
    @GetMapping(value = "/export.csv", produces = "text/csv")
    public ResponseEntity<String> exportVouchers(
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "campaign_id", required = false) String campaignId,
            @RequestParam(value = "search", required = false) String search,
            @RequestParam(value = "delivery_status", required = false) String deliveryStatus,
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to,
            @RequestParam(value = "expires_within_days", required = false) Integer expiresWithinDays
    ) {
        String pubkey = requirePubkey();

        List<PortalVoucherStatus> statuses = null;
        if (status != null && !status.isBlank()) {
            statuses = Arrays.stream(status.split(","))
                    .map(String::trim)
                    .map(PortalVoucherController::parseVoucherStatus)
                    .toList();
        }

        // Fetch pages of 200 until the row cap is reached
        final int maxRows = 5_000;
        List<PortalVoucherItem> allItems = new ArrayList<>();
        String cursor = null;
        do {
            PortalDashboardPort.VoucherFilter filter = new PortalDashboardPort.VoucherFilter(
                    statuses, campaignId, search, deliveryStatus, from, to,
                    expiresWithinDays, 200, cursor);
            PortalVoucherListResponse response = dashboardPort.listVouchers(pubkey, filter);
            allItems.addAll(response.items());
            cursor = response.nextCursor();
        } while (cursor != null && allItems.size() < maxRows);

        StringBuilder csv = new StringBuilder();
        // The column order here must match the order in which fields are appended below.
        csv.append("voucher_id,face_value_minor,currency,status,delivery_status,created_at,expires_at,redeemed_at,memo\n");
        for (PortalVoucherItem item : allItems) {
            // Only faceValueMinor is written raw, since it is a number. Every text or timestamp
            // field goes through csvField, and a null timestamp is passed to it as null.
            csv.append(csvField(item.voucherId())).append(',')
                    .append(item.faceValueMinor()).append(',')
                    .append(csvField(item.currency())).append(',')
                    .append(csvField(item.status().name())).append(',')
                    .append(csvField(item.deliveryStatus())).append(',')
                    .append(csvField(item.createdAt() != null ? item.createdAt().toString() : null)).append(',')
                    .append(csvField(item.expiresAt() != null ? item.expiresAt().toString() : null)).append(',')
                    .append(csvField(item.redeemedAt() != null ? item.redeemedAt().toString() : null)).append(',')
                    .append(csvField(item.memo()))
                    .append('\n');
        }

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_TYPE, "text/csv; charset=UTF-8")
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"vouchers.csv\"")
                .header("X-Content-Type-Options", "nosniff")
                .body(csv.toString());
    }

    /**
     * Returns the wallet's issuance limits for a currency.
     *
     * <p>{@code 204} when the wallet has no limits to report for this currency.
     */
    @GetMapping("/issuance-limits")
    public ResponseEntity<PortalIssuanceLimitsResponse> issuanceLimits(
            @RequestParam("currency") String currency
    ) {
        // This is called only to require an authenticated caller, and the pubkey itself is not
        // used for the lookup.
        requirePubkey();
        // The decimal count for the currency is derived locally and passed along with the currency
        // code.
        return walletPort.issuanceLimits(currency, CurrencyUnit.decimalsFor(currency))
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    /** Convenience overload without an idempotency key. */
    public ResponseEntity<CreatePortalVouchersResponse> createVouchers(CreatePortalVouchersRequest request) {
        // This overload has no mapping annotation, so it is reachable only by direct calls.
        return createVouchers(request, null);
    }

    /**
     * Creates vouchers in bulk.
     *
     * @param request        the bulk creation request
     * @param idempotencyKey optional idempotency key
     * @return the created vouchers
     */
    @PostMapping
    public ResponseEntity<CreatePortalVouchersResponse> createVouchers(
            @Valid @RequestBody CreatePortalVouchersRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey
    ) {
        String pubkey = requirePubkey();

        // Exactly one way of setting expiry may be given. When neither is given, expiryDays stays
        // null and is passed on as-is.
        if (request.expiryDays() != null && request.expiresAt() != null) {
            throw new IllegalArgumentException("Only one of expiry_days or expires_at may be specified");
        }

        // Check the campaign if provided
        if (request.campaignId() != null) {
            // The campaign is fetched only for its check, and the returned value is not used.
            campaignPort.get(pubkey, request.campaignId());
        }

        // The issuer is always the authenticated pubkey; a device enrolled for another
        // stall is refused.
        String issuerPubkey = issuingStall(pubkey);
        // This runs before any voucher is created, so a refused warrant leaves nothing issued.
        assertWarrantAuthorisesSale(request, issuerPubkey);

        // Resolve expiry: expires_at is converted to whole days
        Integer expiryDays = request.expiryDays();
        if (expiryDays == null && request.expiresAt() != null) {
            // HOURS truncates toward zero, so an expires_at less than a full hour ahead yields 0
            // here and is refused as not in the future.
            long hours = Instant.now().until(request.expiresAt(), ChronoUnit.HOURS);
            if (hours <= 0) {
                throw new IllegalArgumentException("expires_at must be in the future");
            }
            // Rounds partial days up, so the voucher never expires before expires_at. For example,
            // 25 hours gives (25 + 23) / 24 = 2 days, 24 hours gives 1 day, and 1 hour gives 1
            // day.
            expiryDays = (int) ((hours + 23) / 24); // round up to next day
        }

        Map<String, Object> metadata = new HashMap<>();
        if (request.campaignId() != null) {
            metadata.put("campaign_id", request.campaignId());
        }

        int quantity = request.quantity();
        final Integer finalExpiryDays = expiryDays;

        // A single voucher skips the executor. Both paths go through createOne, so either may
        // auto-split a refused face value.
        List<CreatePortalVouchersResponse.CreatedVoucherItem> items = (quantity == 1)
                ? createOne(pubkey, request, finalExpiryDays, metadata, idempotencyKey)
                : createVouchersParallel(pubkey, request, finalExpiryDays, metadata, quantity, idempotencyKey);

        CreatePortalVouchersResponse response = new CreatePortalVouchersResponse(items);
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Issues a voucher at the request's full face value.
     *
     * <p>The auto-split path calls {@link #createVoucherOfValue} once per part with a divided value.</p>
     */
    private VoucherResponse createSingleVoucher(
            String pubkey,
            CreatePortalVouchersRequest request,
            Integer expiryDays,
            Map<String, Object> metadata,
            String idempotencyKey
    ) {
        return createVoucherOfValue(pubkey, request, expiryDays, metadata,
                request.faceValueMinor(), idempotencyKey);
    }

    private VoucherResponse createVoucherOfValue(
            String pubkey,
            CreatePortalVouchersRequest request,
            Integer expiryDays,
            Map<String, Object> metadata,
            long faceValueMinor,
            String idempotencyKey
    ) {
        CreateVoucherRequest cvr = CreateVoucherRequest.builder()
                .faceValue(faceValueMinor)
                .faceUnit(request.currency())
                .faceDecimals(CurrencyUnit.decimalsFor(request.currency()))
                .backingStrategy(BackingStrategy.PROPORTIONAL)
                .issuerId(issuingStall(pubkey))
                .expiresInDays(expiryDays)
                .memo(request.memo())
                .merchantMetadata(metadata.isEmpty() ? null : metadata)
                // The stall's issuance warrant, passed through verbatim.
                .issuanceWarrant(request.issuanceWarrant())
                .build();
        return walletPort.createVoucher(cvr, idempotencyKey);
    }

    /**
     * Creates ONE voucher and maps it to the response item.
     *
     * <p>Used by both the single- and parallel-issuance paths. When the wallet refuses the
     * voucher as too large, the face value is split into parts as the refusal advises.
     */
    private List<CreatePortalVouchersResponse.CreatedVoucherItem> createOne(
            String pubkey,
            CreatePortalVouchersRequest request,
            Integer expiryDays,
            Map<String, Object> metadata,
            String idempotencyKey
    ) {
        try {
            VoucherResponse vr = createSingleVoucher(pubkey, request, expiryDays, metadata, idempotencyKey);
            CreatePortalVouchersResponse.CreatedVoucherItem item = toCreatedItem(vr, request.currency());
            // A null wallet response yields no row rather than an error. In the parallel path,
            // this empty list is not counted as a failure.
            return item == null ? List.of() : List.of(item);
        } catch (CustomerWalletClient.VoucherTooLargeUpstreamException tooLarge) {
            return splitAndCreate(pubkey, request, expiryDays, metadata, idempotencyKey, tooLarge);
        }
    }

    /**
     * Issues a refused face value as the set of vouchers the refusal advises, or
     * rethrows the refusal when it gave no usable advice.
     */
    private List<CreatePortalVouchersResponse.CreatedVoucherItem> splitAndCreate(
            String pubkey,
            CreatePortalVouchersRequest request,
            Integer expiryDays,
            Map<String, Object> metadata,
            String idempotencyKey,
            CustomerWalletClient.VoucherTooLargeUpstreamException tooLarge
    ) {
        int parts = tooLarge.partsNeeded();
        long faceValue = request.faceValueMinor();
        // A part count under two, over eight, or larger than the face value is not
        // followed: the refusal is passed through instead.
        if (parts < 2 || parts > VoucherSplitPlan.MAX_AUTO_SPLIT_PARTS || parts > faceValue) {
            LOGGER.warn("portal_voucher_split_declined face_value={} currency={} parts_needed={} —"
                    + " passing the refusal through with its advice", faceValue, request.currency(), parts);
            throw tooLarge;
        }
        // The part values come from the refusal's part count. The log line below records them, so
        // an issued set can be matched against the plan.
        List<Long> values = VoucherSplitPlan.divide(faceValue, parts);
        LOGGER.info("portal_voucher_auto_split face_value={} currency={} parts={} values={}",
                faceValue, request.currency(), parts, values);

        List<CreatePortalVouchersResponse.CreatedVoucherItem> items = new ArrayList<>(parts);
        long issuedValue = 0L;
        int failures = 0;
        for (int i = 0; i < values.size(); i++) {
            long value = values.get(i);
            try {
                VoucherResponse vr =
                        createVoucherOfValue(pubkey, request, expiryDays, metadata, value, partIdempotencyKey(idempotencyKey, i));
                CreatePortalVouchersResponse.CreatedVoucherItem item = toCreatedItem(vr, request.currency());
                if (item == null) {
                    // Counted as a failure so the remaining parts are still attempted.
                    failures++;
                    LOGGER.error("portal_voucher_split_part_empty face_value={} part_index={} part_value={}",
                            faceValue, i, value);
                } else {
                    items.add(item);
                    issuedValue += value;
                }
            } catch (RuntimeException partFailed) {
                failures++;
                LOGGER.error("portal_voucher_split_part_failed face_value={} part_index={} part_value={}"
                        + " of_parts={} error={}", faceValue, i, value, parts, partFailed.getMessage(), partFailed);
            }
        }
        // When every part failed or came back empty, the original too-large refusal is thrown
        // rather than any part's error, so the caller gets the wallet's advice.
        if (items.isEmpty()) {
            // No part was issued: surface the original refusal.
            throw tooLarge;
        }
        // Partial success is returned, not thrown. The response then holds fewer vouchers than
        // planned, and issuedValue, which is below faceValue, shows how much was actually issued.
        if (failures > 0) {
            LOGGER.warn("portal_voucher_split_partial face_value={} currency={} issued={} of={}"
                    + " parts_created={} parts_failed={}",
                    faceValue, request.currency(), issuedValue, faceValue, items.size(), failures);
        }
        return items;
    }

    /**
     * Per-part idempotency key, so a client retry of the same request dedups each part.
     * Null keys stay null.
     */
    private static String partIdempotencyKey(String idempotencyKey, int partIndex) {
        return idempotencyKey == null ? null : idempotencyKey + "-part-" + partIndex;
    }

    /**
     * Issues {@code quantity} vouchers concurrently via virtual threads.
     *
     * <p><b>Known limitation:</b> issuance is non-atomic — if some calls fail,
     * the vouchers that were created are still returned in the response.</p>
     *
     * <p><b>Per-call idempotency:</b> when an {@code Idempotency-Key} is supplied,
     * each parallel voucher gets a per-call key of the form
     * {@code baseKey-index} so a client retry of the same request safely
     * de-duplicates each leg.</p>
     */
    private List<CreatePortalVouchersResponse.CreatedVoucherItem> createVouchersParallel(
            String pubkey,
            CreatePortalVouchersRequest request,
            Integer expiryDays,
            Map<String, Object> metadata,
            int quantity,
            String idempotencyKey
    ) {
        // Closing the virtual-thread executor at the end of this block waits for every submitted
        // task, so no issuance is still running once the method returns or throws.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<CompletableFuture<List<CreatePortalVouchersResponse.CreatedVoucherItem>>> futures = new ArrayList<>();
            for (int i = 0; i < quantity; i++) {
                // Index suffixes keep parallel legs distinct yet stable across a client retry. For
                // example, key "abc" with quantity 3 gives "abc-0", "abc-1" and "abc-2".
                String perVoucherKey = idempotencyKey == null ? null : idempotencyKey + "-" + i;
                futures.add(CompletableFuture.supplyAsync(
                        () -> createOne(pubkey, request, expiryDays, metadata, perVoucherKey),
                        executor
                ));
            }

            // Joining every future first guarantees that all of them are complete before the
            // isCompletedExceptionally and getNow checks below. Exceptions are swallowed here so
            // that one failed leg does not abandon the others.
            futures.forEach(f -> {
                try {
                    f.join();
                } catch (Exception e) {
                    // handled below — some calls may fail while others succeed
                }
            });

            // Partial success: collect what succeeded, log what failed
            List<CreatePortalVouchersResponse.CreatedVoucherItem> items = new ArrayList<>();
            int failures = 0;
            for (CompletableFuture<List<CreatePortalVouchersResponse.CreatedVoucherItem>> f : futures) {
                if (f.isCompletedExceptionally()) {
                    failures++;
                    continue;
                }
                // createOne returns a (possibly empty) list — an empty list is not counted as a failure.
                List<CreatePortalVouchersResponse.CreatedVoucherItem> created = f.getNow(null);
                if (created != null) {
                    items.addAll(created);
                }
            }
            if (failures > 0) {
                LOGGER.warn("portal_vouchers_partial_failure created={} failed={}", items.size(), failures);
            }
            // If nothing was created, surface the first exception so the caller sees its error.
            if (items.isEmpty()) {
                // The first failure's cause is rethrown unwrapped, so the caller sees the same
                // exception as a single issuance would raise, such as a declined split refusal.
                // The IllegalStateException below is reached only when no leg failed but every leg
                // returned an empty list.
                futures.stream().filter(CompletableFuture::isCompletedExceptionally).findFirst()
                        .ifPresent(f -> {
                            try { f.join(); }
                            catch (CompletionException ce) {
                                if (ce.getCause() instanceof RuntimeException rt) throw rt;
                                throw ce;
                            }
                        });
                throw new IllegalStateException("All voucher creations failed");
            }
            return items;
        }
    }

    private CreatePortalVouchersResponse.CreatedVoucherItem toCreatedItem(
            VoucherResponse vr, String currency) {
        if (vr == null) {
            return null; // no voucher returned, so no row
        }
        // The bearer token is exposed only when the wallet reports status ISSUED, compared
        // case-insensitively. Any other status yields a null token.
        String token = "ISSUED".equalsIgnoreCase(vr.status()) ? vr.token() : null;
        return new CreatePortalVouchersResponse.CreatedVoucherItem(
                vr.voucherId(),
                PortalVoucherStatus.ISSUED,
                vr.faceValue(),
                currency != null ? currency : vr.faceUnit(),
                vr.expiresAt(),
                claimUrlBase + "/voucher/" + vr.voucherId(),
                token
        );
    }

    /**
     * Resolves the pubkey written into a coupon as its issuer: the authenticated pubkey,
     * after checking that the caller is not enrolled to issue for another stall.
     */
    private String issuingStall(String authenticatedPubkey) {
        assertIssuerIsAStall(authenticatedPubkey);
        return authenticatedPubkey;
    }

    /**
     * Checks the request's issuance warrant, if any, against the sale before the coupon
     * is created, and records the outcome.
     *
     * <p>A refusal is raised as an {@link IllegalArgumentException}. An absent warrant is
     * accepted and recorded as {@code absent}.
     */
    private void assertWarrantAuthorisesSale(CreatePortalVouchersRequest request, String issuerId) {
        String warrantJson = request.issuanceWarrant();
        if (warrantJson == null || warrantJson.isBlank()) {
            warrantObservability.recordIssuance("absent");
            return;
        }
        // A warrant is parsed only when one is present. Absent or blank warrants are recorded and
        // accepted above.
        PortalIssuanceWarrant warrant = PortalIssuanceWarrant.parse(warrantJson);
        long saleTotal = request.saleTotalMinor();
        String currency = request.currency();
        int decimals = CurrencyUnit.decimalsFor(currency);
        // A null refusal means the warrant authorises this sale total, issuer and currency.
        PortalIssuanceWarrant.Refusal refusal = warrant.refusalReason(saleTotal, issuerId, currency, decimals);
        if (refusal != null) {
            // Labelled by the refusal's tag.
            warrantObservability.recordRefusal(refusal.tag());
            LOGGER.warn("portal_voucher_warrant_refused issuer={} sale_total={} reason={} tag={}",
                    truncate(issuerId), saleTotal, refusal.message(), refusal.tag());
            throw new IllegalArgumentException("issuance_warrant does not authorise this sale: "
                    + refusal.message());
        }
        // An accepted warrant is recorded under the warrant's own outcome tag, which is distinct
        // from the "absent" tag.
        warrantObservability.recordIssuance(warrant.outcomeTag());
    }

    private static String truncate(String pubkey) {
        // A null key becomes the string "null". A key of exactly 12 characters still gains the
        // ellipsis here, whereas truncateKey leaves it whole.
        return pubkey == null || pubkey.length() < 12 ? String.valueOf(pubkey) : pubkey.substring(0, 12) + "…";
    }

    /**
     * Fails closed when an authority claims a stall the caller is not.
     *
     * <p>A {@code voucher:issue:<stallPubkey>} authority naming a key other than
     * {@code authenticatedPubkey} means the caller was enrolled to issue for a different
     * stall; issuing on its behalf is not supported, so the request is refused.
     *
     * <p>No such authority, or one naming the caller's own key, passes.
     */
    private void assertIssuerIsAStall(String authenticatedPubkey) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the holder there are no authorities to inspect, so the check
        // passes.
        if (authentication == null) {
            return;
        }
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            String value = authority.getAuthority();
            if (value == null || !value.startsWith(DELEGATED_ISSUE_PREFIX)) {
                continue;
            }
            String stall = value.substring(DELEGATED_ISSUE_PREFIX.length());
            // Blank stall suffixes are ignored, and matching the caller's own key is
            // case-insensitive, so a differently cased copy of the caller's key passes.
            if (stall.isBlank() || stall.equalsIgnoreCase(authenticatedPubkey)) {
                continue;
            }
            LOGGER.error("portal_voucher_issuer_mismatch caller={} stall={} — refusing to stamp "
                            + "the caller's key on another stall's coupon",
                    truncateKey(authenticatedPubkey), truncateKey(stall));
            // The exception's annotation turns this into a 501 response.
            throw new DelegatedIssuanceUnsupportedException(
                    "This device is enrolled to issue for another stall, and issuing on its "
                            + "behalf is not supported yet. The coupon would name a key no "
                            + "counter recognises.");
        }
    }

    private static String truncateKey(String pubkey) {
        if (pubkey == null) {
            return null;
        }
        // Keys of up to 12 characters are returned whole. For example, a 64-character key logs as
        // its first 12 characters followed by "…".
        return pubkey.length() <= 12 ? pubkey : pubkey.substring(0, 12) + "…";
    }

    /**
     * Raised when a caller's enrollment names a stall other than the one it signs for.
     *
     * <p>Mapped to a 501 Not Implemented.
     */
    @ResponseStatus(code = HttpStatus.NOT_IMPLEMENTED)
    static class DelegatedIssuanceUnsupportedException extends RuntimeException {
        DelegatedIssuanceUnsupportedException(String message) {
            super(message);
        }
    }

    /**
     * Gets a single voucher by ID.
     *
     * @param id voucher identifier
     * @return voucher details
     */
    @GetMapping("/{id}")
    public ResponseEntity<PortalVoucherDetailResponse> getVoucher(
            @PathVariable String id
    ) {
        String pubkey = requirePubkey();
        PortalVoucherDetailResponse response = dashboardPort.getVoucher(pubkey, id);
        return ResponseEntity.ok(response);
    }

    /**
     * Revokes a voucher.
     *
     * <p>Only vouchers in status {@code ISSUED} can be revoked.</p>
     *
     * @param id voucher identifier
     * @return revocation result
     */
    @PostMapping("/{id}/revoke")
    public ResponseEntity<RevokeVoucherResponse> revokeVoucher(
            @PathVariable String id
    ) {
        String pubkey = requirePubkey();
        // Refuse vouchers that are no longer ISSUED before calling the wallet
        PortalVoucherDetailResponse detail = dashboardPort.getVoucher(pubkey, id);
        // The status is checked against the dashboard view before the wallet is called, so only
        // ISSUED vouchers reach revokeVoucher.
        if (detail.status() != PortalVoucherStatus.ISSUED) {
            throw new WalletPort.VoucherNotRevocableException(
                    id, "Voucher is " + detail.status() + " and cannot be revoked");
        }
        walletPort.revokeVoucher(id, "Revoked via portal");
        // The revocation time reported is this server's clock at response time.
        return ResponseEntity.ok(new RevokeVoucherResponse(id, PortalVoucherStatus.REVOKED, Instant.now()));
    }

    /**
     * Retries burning a voucher.
     *
     * <p>This endpoint delegates to {@link BurnPort#retryBurn(String, String)}.</p>
     *
     * @param id voucher identifier
     * @return retry burn result
     */
    @PostMapping("/{id}/retry-burn")
    public ResponseEntity<RetryBurnResponse> retryBurn(
            @PathVariable String id
    ) {
        String pubkey = requirePubkey();
        // Only the first 12 characters of the pubkey are logged.
        LOGGER.info("portal_voucher_retry_burn pubkey={} voucher_id={}",
                pubkey.substring(0, Math.min(pubkey.length(), 12)), id);

        // Enforce ownership
        dashboardPort.getVoucher(pubkey, id);

        // Delegate to the burn port.
        RetryBurnResponse response = burnPort.retryBurn(id, pubkey);
        return ResponseEntity.ok(response);
    }

    // -------- Helpers --------

    private static PortalVoucherStatus parseVoucherStatus(String value) {
        try {
            // The enum's own error is replaced by one that lists the accepted values.
            return PortalVoucherStatus.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid voucher status: " + value
                    + ". Valid values: " + Arrays.toString(PortalVoucherStatus.values()));
        }
    }

    private String requirePubkey() {
        // Every endpoint calls this first, so an unauthenticated request fails before any port is
        // called.
        return SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(AuthenticationRequiredException::new);
    }

    private String csvField(String value) {
        return CsvSafe.field(value);
    }
}
