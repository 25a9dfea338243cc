/*
 * Builds the merchant portal's read-only views from one per-merchant snapshot: summary metrics, a
 * daily activity series, status counts, soon-to-expire vouchers, a composite of all of these, and
 * voucher lists and details. The snapshot parses relay events of kind 30078 into vouchers and
 * redemptions, then overlays the merchant's cashback records by voucher id. It is cached per
 * pubkey for a short time. Burn figures are not cached and are fetched from BurnPort on every
 * call. getComposite calls the four other view methods, then adds alerts, a merged status, the
 * liability figure and recent burns.
 */
package xyz.lanlevio.gateway.portal.rest.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalActivityResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalDashboardCompositeResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalDashboardResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalExpiringResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalStatusResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherDetailResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherItem;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherListResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.api.port.PortalDashboardPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.portal.rest.parser.PortalPaymentRequestParser;
import xyz.lanlevio.gateway.portal.rest.parser.PortalVoucherEventParser;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecord;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecordRepository;

/**
 * Read-only {@link PortalDashboardPort} implementation for the merchant portal.
 *
 * <p>Vouchers are resolved from Kind 30078 relay events and merged with the
 * merchant's cashback records. The combined data is cached briefly per merchant.
 */
@Service
public class PortalDashboardService implements PortalDashboardPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalDashboardService.class);
    /** Maximum number of Kind 30078 events fetched from the relay per query. */
    private static final int RELAY_EVENT_QUERY_LIMIT = 500;
    /**
     * The cache entry expires this many seconds after it was written, however often it is read.
     * Relay and cashback changes can therefore take up to ten seconds to show on the dashboard.
     */
    private static final int VOUCHER_CACHE_TTL_SECONDS = 10;

    /**
     * Cached snapshot for one merchant. The voucher list merges relay and cashback sources, while
     * redemptions come from the relay only.
     */
    private record MerchantData(
            List<PortalVoucherDetailProjection> vouchers,
            List<PortalRedemption> redemptions) {}

    private final WalletPort walletPort;
    private final BurnPort burnPort;
    private final CashbackRecordRepository cashbackRepo;
    private final NostrQueryPort nostrQueryPort;
    private final PortalVoucherEventParser voucherEventParser;
    private final PortalPaymentRequestParser paymentRequestParser;
    /**
     * Prefix for the claim link in getVoucher. The link is built by plain concatenation, so a base
     * ending in a slash produces a double slash.
     */
    private final String claimUrlBase;

    /**
     * Keyed by the raw pubkey string and capped at 1000 merchants.
     */
    private final Cache<String, MerchantData> merchantDataCache =
            Caffeine.newBuilder()
                    .expireAfterWrite(Duration.ofSeconds(VOUCHER_CACHE_TTL_SECONDS))
                    .maximumSize(1000)
                    .build();

    public PortalDashboardService(WalletPort walletPort,
                                  BurnPort burnPort,
                                  CashbackRecordRepository cashbackRepo,
                                  NostrQueryPort nostrQueryPort,
                                  PortalVoucherEventParser voucherEventParser,
                                  PortalPaymentRequestParser paymentRequestParser,
                                  @Value("${gateway.portal.claim-url-base:https://app.portal.example}")
                                  String claimUrlBase) {
        this.walletPort = walletPort;
        this.burnPort = burnPort;
        this.cashbackRepo = cashbackRepo;
        this.nostrQueryPort = nostrQueryPort;
        this.voucherEventParser = voucherEventParser;
        this.paymentRequestParser = paymentRequestParser;
        this.claimUrlBase = claimUrlBase;
    }

    @Override
    public PortalDashboardResponse getDashboard(String pubkey, Instant from, Instant to) {
        // Range filtering here uses createdAt. The nonRedeemed step removes only REDEEMED, so
        // expired and revoked vouchers still count as issued and as active.
        List<PortalVoucherDetailProjection> all = filterRange(allMerchantVouchers(pubkey), from, to);
        List<PortalVoucherDetailProjection> issued = nonRedeemed(all);
        // Redemptions are filtered by redeemedAt, not by when the voucher was created.
        List<PortalRedemption> redemptions = filterRedemptionRange(allMerchantRedemptions(pubkey), from, to);
        BurnPort.BurnMetrics burnMetrics = burnPort.getBurnMetrics(pubkey, from, to);

        // Merge ledger vouchers, VoucherRequest redemptions, and VoucherBurn records
        long ledgerRedeemed = PortalVoucherMetrics.totalRedeemed(all);
        long vreqRedeemed = redemptions.stream().mapToLong(PortalRedemption::amountMinor).sum();
        // Worked example: 2000 ledger + 500 VREQ + 1000 burned gives 3500 redeemed. Against 5000
        // issued the rate is 0.7. If redeemed ever exceeds issued, the rate is clamped to 1.0, and
        // with no issued value the rate is 0.0 instead of a division by zero.
        long mergedRedeemed = ledgerRedeemed + vreqRedeemed + burnMetrics.valueBurnedMinor();
        long issuedValue = PortalVoucherMetrics.totalIssued(issued);
        double mergedRedemptionRate = issuedValue > 0 ? Math.min(1.0, (double) mergedRedeemed / issuedValue) : 0.0;

        int ledgerRedeemedCount = (int) all.stream().filter(voucher -> voucher.status() == PortalVoucherStatus.REDEEMED).count();
        int vreqRedeemedCount = redemptions.size();
        // This count is the size of up to 1000 recent completed burns, with no from/to applied.
        // The burned value above, by contrast, is limited to the range.
        int burnRedeemedCount = burnPort.getRecentCompletedBurns(pubkey, 1000).size();

        // Currency is taken from the non-redeemed vouchers, falling back to all vouchers in range
        // when none remain.
        return new PortalDashboardResponse(
                issued.size(),                                          // activeVouchers
                ledgerRedeemedCount + vreqRedeemedCount + burnRedeemedCount,   // redeemedVouchers (ledger + vreq + burns)
                mergedRedemptionRate,                                   // redemptionRate (includes VREQ + burns)
                issuedValue,                                            // totalIssuedValueMinor
                mergedRedeemed,                                         // totalRedeemedValueMinor (ledger + vreq + burns)
                PortalVoucherMetrics.currency(issued.isEmpty() ? all : issued),
                0.0,                                                    // averageRedemptionTimeHours
                0.0,                                                    // averageVoucherFaceValueMinor
                0.0,                                                    // averageVoucherFaceValueFiat
                null,                                                   // mostPopularCampaign
                0.0,                                                    // monthOverMonthChange
                burnMetrics.valueBurnedMinor(),                          // totalValueBurnedMinor
                burnMetrics.burnsPending(),                              // burnsPending
                burnMetrics.burnsFailed()                                // burnsFailed
        );
    }

    @Override
    public PortalActivityResponse getActivity(String pubkey, Instant from, Instant to) {
        // Starts from the unfiltered list, because the issued and redeemed buckets apply different
        // time fields to the range.
        List<PortalVoucherDetailProjection> all = allMerchantVouchers(pubkey);

        // Issued buckets count non-redeemed vouchers by the UTC day of createdAt.
        Map<String, Long> issuedCounts = nonRedeemed(filterRange(all, from, to)).stream()
                .collect(Collectors.groupingBy(
                        voucher -> toUtcDateKey(voucher.createdAt()),
                        Collectors.counting()));

        // Redeemed buckets use redeemedAt. A voucher created before from but redeemed inside the
        // range therefore counts. Burns are not part of this series.
        Map<String, Long> redeemedCounts = new HashMap<>();
        // Ledger-based redemptions
        all.stream()
                .filter(v -> v.status() == PortalVoucherStatus.REDEEMED)
                .filter(v -> v.redeemedAt() != null)
                .filter(v -> from == null || !v.redeemedAt().isBefore(from))
                .filter(v -> to == null || !v.redeemedAt().isAfter(to))
                .forEach(v -> redeemedCounts.merge(toUtcDateKey(v.redeemedAt()), 1L, Long::sum));
        // VoucherRequest redemptions
        filterRedemptionRange(allMerchantRedemptions(pubkey), from, to)
                .forEach(r -> redeemedCounts.merge(toUtcDateKey(r.redeemedAt()), 1L, Long::sum));

        // A TreeSet of YYYY-MM-DD strings sorts them chronologically. Days with no activity are
        // absent rather than zero-filled.
        Set<String> days = new TreeSet<>();
        days.addAll(issuedCounts.keySet());
        days.addAll(redeemedCounts.keySet());

        // The fourth DayActivity value is always 0.
        List<PortalActivityResponse.DayActivity> series = days.stream()
                .map(day -> new PortalActivityResponse.DayActivity(
                        day,
                        issuedCounts.getOrDefault(day, 0L).intValue(),
                        redeemedCounts.getOrDefault(day, 0L).intValue(),
                        0))
                .toList();
        return new PortalActivityResponse(series);
    }

    /** UTC calendar-day key (YYYY-MM-DD) for bucketing. */
    private static String toUtcDateKey(Instant instant) {
        // The day is taken in UTC, so an instant late in the evening in a western time zone falls
        // on the next day's key.
        return LocalDate.ofInstant(instant, ZoneOffset.UTC).toString();
    }

    @Override
    public PortalStatusResponse getStatus(String pubkey) {
        // Counts cover the whole snapshot, with no date range. Each status is counted by its own
        // pass over the list.
        List<PortalVoucherDetailProjection> vouchers = allMerchantVouchers(pubkey);
        return new PortalStatusResponse(
                (int) vouchers.stream().filter(voucher -> voucher.status() == PortalVoucherStatus.ISSUED).count(),
                (int) vouchers.stream().filter(voucher -> voucher.status() == PortalVoucherStatus.REDEEMED).count(),
                (int) vouchers.stream().filter(voucher -> voucher.status() == PortalVoucherStatus.EXPIRED).count(),
                (int) vouchers.stream().filter(voucher -> voucher.status() == PortalVoucherStatus.REVOKED).count());
    }

    @Override
    public PortalExpiringResponse getExpiring(String pubkey, int withinDays, int limit) {
        Instant now = Instant.now();
        // Adding ChronoUnit.DAYS to an Instant adds exact 24-hour periods: withinDays 7 gives a
        // horizon 168 hours from now.
        Instant horizon = now.plus(withinDays, ChronoUnit.DAYS);
        // Only ISSUED vouchers whose expiry lies strictly between now and the horizon are kept,
        // soonest first, before the limit is applied. A negative limit makes Stream.limit throw
        // IllegalArgumentException. toItem makes one burn-status lookup per returned item.
        List<PortalVoucherItem> expiring = allMerchantVouchers(pubkey).stream()
                .filter(voucher -> voucher.status() == PortalVoucherStatus.ISSUED)
                .filter(voucher -> voucher.expiresAt() != null
                        && voucher.expiresAt().isAfter(now)
                        && voucher.expiresAt().isBefore(horizon))
                .sorted(Comparator.comparing(PortalVoucherDetailProjection::expiresAt))
                .limit(limit)
                .map(this::toItem)
                .toList();
        return new PortalExpiringResponse(expiring);
    }

    @Override
    public PortalDashboardCompositeResponse getComposite(String pubkey, Instant from, Instant to,
                                                         int expiringWithinDays, int expiringLimit) {
        // Each sub-view reads the cached snapshot again, so the snapshot is built at most once
        // while the entry is fresh.
        PortalDashboardResponse dashboard = getDashboard(pubkey, from, to);
        PortalActivityResponse activity = getActivity(pubkey, from, to);
        PortalStatusResponse status = getStatus(pubkey);
        PortalExpiringResponse expiring = getExpiring(pubkey, expiringWithinDays, expiringLimit);

        // Build alerts
        List<PortalDashboardCompositeResponse.AlertItem> alerts = new ArrayList<>();
        // For 1 failure the message reads "1 voucher burn failed — manual retry available"; for 3
        // it reads "3 voucher burns failed — …".
        if (dashboard.burnsFailed() > 0) {
            alerts.add(new PortalDashboardCompositeResponse.AlertItem(
                    "burn_failed", "warning",
                    dashboard.burnsFailed() + " voucher burn" + (dashboard.burnsFailed() != 1 ? "s" : "") + " failed \u2014 manual retry available"));
        }

        // Merge redeemed count with burn + VREQ completions
        int burnRedeemed = burnPort.getRecentCompletedBurns(pubkey, 1000).size();
        int vreqRedeemed = allMerchantRedemptions(pubkey).size();
        PortalStatusResponse mergedStatus = new PortalStatusResponse(
                status.active(),
                status.redeemed() + burnRedeemed + vreqRedeemed,
                status.expired(),
                status.revoked());

        // Load recent burns
        List<BurnTransactionDto> recentBurns = burnPort.getRecentCompletedBurns(pubkey, 20);

        return new PortalDashboardCompositeResponse(
                dashboard, activity, mergedStatus, expiring,
                computeLiability(pubkey), null,
                alerts.isEmpty() ? List.of() : alerts,
                recentBurns.isEmpty() ? null : recentBurns);
    }

    /**
     * Outstanding liability is all-time: total issued over every voucher, redeemed ones included,
     * minus ledger redemptions, VREQ redemptions and value burned since the epoch. Example: 10000
     * − 3000 − 1000 − 2000 = 4000. If the deductions exceed the issued total, the result is
     * floored at 0. Only ISSUED vouchers count as active here.
     */
    private PortalDashboardCompositeResponse.LiabilitySection computeLiability(String pubkey) {
        List<PortalVoucherDetailProjection> all = allMerchantVouchers(pubkey);
        long issuedValue = PortalVoucherMetrics.totalIssued(all);
        long ledgerRedeemedValue = PortalVoucherMetrics.totalRedeemed(all);
        long vreqRedeemedValue = allMerchantRedemptions(pubkey).stream().mapToLong(PortalRedemption::amountMinor).sum();
        long burnedValue = burnPort.getBurnMetrics(pubkey, Instant.EPOCH, Instant.now()).valueBurnedMinor();
        int active = (int) all.stream().filter(voucher -> voucher.status() == PortalVoucherStatus.ISSUED).count();
        return new PortalDashboardCompositeResponse.LiabilitySection(
                Math.max(0, issuedValue - ledgerRedeemedValue - vreqRedeemedValue - burnedValue),
                PortalVoucherMetrics.currency(all),
                active);
    }

    @Override
    public PortalVoucherListResponse listVouchers(String pubkey, PortalDashboardPort.VoucherFilter filter) {
        // applyFilter sorts newest first before the limit, so the limit keeps the most recent
        // matches.
        List<PortalVoucherItem> items = applyFilter(allMerchantVouchers(pubkey), filter).stream()
                .limit(filter.limit())
                .map(this::toItem)
                .toList();
        return new PortalVoucherListResponse(items, java.time.Instant.now(), null);
    }

    @Override
    public PortalVoucherDetailResponse getVoucher(String pubkey, String voucherId) {
        // Linear scan for the first voucher with this id. A miss, including an empty snapshot,
        // throws VoucherNotFoundException.
        return allMerchantVouchers(pubkey).stream()
                .filter(voucher -> voucher.voucherId().equals(voucherId))
                .findFirst()
                .map(projection -> {
                    BurnStatus voucherBurnStatus = burnPort.getBurnStatus(projection.voucherId());
                    // Burn transactions are fetched only when the burn status is not NONE;
                    // otherwise the field is null.
                    List<BurnTransactionDto> burnTxs = voucherBurnStatus != BurnStatus.NONE
                            ? burnPort.getBurnTransactions(projection.voucherId()) : null;
                    return new PortalVoucherDetailResponse(
                            projection.voucherId(),
                            projection.faceValueMinor(),
                            projection.currency(),
                            projection.status(),
                            projection.createdAt(),
                            projection.expiresAt(),
                            projection.redeemedAt(),
                            projection.campaignId(),
                            projection.memo(),
                            claimUrlBase + "/claim/" + projection.voucherId(),
                            null, // qrPayloadDataUrl
                            "CONFIRMED", // settlementStatus
                            projection.createdAt(),
                            projection.redeemedAt(),
                            "delivery-" + projection.voucherId(),
                            null, // escrowStatus
                            voucherBurnStatus,
                            burnTxs);
                })
                .orElseThrow(() -> new VoucherNotFoundException(voucherId));
    }

    private List<PortalVoucherDetailProjection> allMerchantVouchers(String pubkey) {
        return merchantData(pubkey).vouchers();
    }

    private List<PortalRedemption> allMerchantRedemptions(String pubkey) {
        return merchantData(pubkey).redemptions();
    }

    private MerchantData merchantData(String pubkey) {
        // Caffeine computes the snapshot on a miss and stores it. Concurrent callers for the same
        // pubkey wait for that single computation instead of querying the relay again.
        return merchantDataCache.get(pubkey, this::computeMerchantData);
    }

    private MerchantData computeMerchantData(String pubkey) {
        // Relay vouchers are inserted first. A cashback projection with the same id then replaces
        // the value while keeping the relay entry's position, and cashback-only vouchers are
        // appended after. Because no cashback status maps to REDEEMED, a relay REDEEMED voucher
        // that has a cashback row is shown with the cashback-derived status.
        RelayData relay = loadRelayData(pubkey);
        Map<String, PortalVoucherDetailProjection> byId = new LinkedHashMap<>();
        for (PortalVoucherDetailProjection projection : relay.ledgerVouchers()) {
            byId.put(projection.voucherId(), projection);
        }
        for (CashbackRecord cb : loadCashbacksByVoucherId(pubkey).values()) {
            PortalVoucherDetailProjection projection = synthesizeFromCashback(cb);
            byId.put(projection.voucherId(), projection);
        }
        // Redemptions come only from the relay, so a non-hex pubkey still gets relay redemptions.
        return new MerchantData(new ArrayList<>(byId.values()), relay.redemptions());
    }

    /** Relay-sourced data from the Kind 30078 queries: vouchers + redemptions. */
    private record RelayData(
            List<PortalVoucherDetailProjection> ledgerVouchers,
            List<PortalRedemption> redemptions) {
        static RelayData empty() {
            return new RelayData(List.of(), List.of());
        }
    }

    /**
     * Queries the relay for Kind 30078 events and routes them through both
     * the voucher ledger parser and the VoucherRequest redemption parser.
     * Returns parsed ledger vouchers (projected to {@link PortalVoucherDetailProjection})
     * and parsed redemption records.
     *
     * <p>Two queries are performed and merged by event id: one with
     * {@code pubkey} as both p-tag and author, and one without filters.
     *
     * <p>Returns empty {@link RelayData} for a null or blank {@code pubkey}
     * and on any failure.
     */
    private RelayData loadRelayData(String pubkey) {
        // Returns before any relay query when the pubkey is null or blank.
        if (pubkey == null || pubkey.isBlank()) {
            return RelayData.empty();
        }
        try {
            Map<String, NostrEventDto> eventsById = new LinkedHashMap<>();
            // The first query pins the pubkey as both author and p-tag. The second has neither
            // filter and is also capped at 500 events, so the parsers, which receive the pubkey,
            // must pick the merchant's events out of it. putIfAbsent keeps the first copy seen, so
            // the pinned query's copy wins on duplicate ids. At most 1000 events reach the
            // parsers.
            for (NostrEventDto e : queryRelayKind30078(new String[]{pubkey}, new String[]{pubkey})) {
                eventsById.putIfAbsent(e.id(), e);
            }
            for (NostrEventDto e : queryRelayKind30078(null, null)) {
                eventsById.putIfAbsent(e.id(), e);
            }
            // When both queries return nothing, parsing is skipped.
            if (eventsById.isEmpty()) {
                return RelayData.empty();
            }
            List<NostrEventDto> events = new ArrayList<>(eventsById.values());

            Map<String, PortalVoucherDetailProjection> byId = new LinkedHashMap<>();
            for (PortalVoucherEventParser.ResolvedVoucher rv :
                    voucherEventParser.resolveVoucherLedgerEvents(events, pubkey)) {
                // A later resolved voucher with the same id replaces an earlier one but keeps the
                // earlier position.
                byId.put(rv.voucherId(), toProjection(rv));
            }
            List<PortalRedemption> redemptions = paymentRequestParser.resolveRedemptions(events, pubkey);

            return new RelayData(new ArrayList<>(byId.values()), redemptions);
        } catch (RuntimeException e) {
            LOGGER.warn("relay_voucher_load_failed pubkey={} error={}",
                    pubkey.substring(0, Math.min(16, pubkey.length())), e.getMessage());
            return RelayData.empty();
        }
    }

    /**
     * Issues a single Kind 30078 query to the relay with the given optional
     * filters. Returns an empty list on failure so callers can use the result
     * unconditionally.
     */
    private List<NostrEventDto> queryRelayKind30078(String[] pTags, String[] authors) {
        try {
            // Only kind 30078, the given authors and p-tags, and the 500-event limit are set;
            // every other filter is null.
            NostrQueryRequest request = new NostrQueryRequest(
                    new int[]{30078}, authors, null, null, pTags, null, null, null, RELAY_EVENT_QUERY_LIMIT);
            NostrQueryResponse response = nostrQueryPort.query(request);
            // A null response or null event list is treated as no events.
            return (response != null && response.events() != null) ? response.events() : List.of();
        } catch (RuntimeException e) {
            // The log records only whether each filter was set, not the values.
            LOGGER.warn("relay_voucher_query_failed p_tagged={} author_pinned={} error={}",
                    pTags != null, authors != null, e.getMessage());
            return List.of();
        }
    }

    /** Projects a {@link PortalVoucherEventParser.ResolvedVoucher} into the portal dashboard projection. */
    private static PortalVoucherDetailProjection toProjection(PortalVoucherEventParser.ResolvedVoucher rv) {
        // Field-for-field copy; the parser's status is used unchanged.
        return new PortalVoucherDetailProjection(
                rv.voucherId(),
                rv.faceValueMinor(),
                rv.currency(),
                rv.status(),
                rv.createdAt(),
                rv.expiresAt(),
                rv.redeemedAt(),
                rv.campaignId(),
                rv.memo());
    }

    /**
     * Loads {@link CashbackRecord} rows for the given merchant pubkey (hex),
     * keyed by their {@code voucherId}. Up to 500 records are loaded per call;
     * rows without a voucher id are skipped.
     *
     * <p>Returns an empty map if {@code pubkeyHex} is not valid hex.
     */
    private Map<String, CashbackRecord> loadCashbacksByVoucherId(String pubkeyHex) {
        byte[] pubkey;
        try {
            // parseHex rejects odd-length input and non-hex characters with
            // IllegalArgumentException. Such a merchant then gets relay data only, with no
            // cashback overlay.
            pubkey = HexFormat.of().parseHex(pubkeyHex);
        } catch (IllegalArgumentException e) {
            return Map.of();
        }
        // One page of up to 500 rows is read, with null passed as the third argument; no further
        // pages are requested.
        List<CashbackRecord> rows = cashbackRepo.page(pubkey, 500, null);
        // If two rows share a voucher id, the later row in the page wins.
        Map<String, CashbackRecord> byId = new HashMap<>(rows.size());
        for (CashbackRecord r : rows) {
            if (r.getVoucherId() != null) {
                byId.put(r.getVoucherId(), r);
            }
        }
        return byId;
    }

    /**
     * Synthesizes a minimal {@link PortalVoucherDetailProjection} from a
     * {@link CashbackRecord}. Replaces any relay-sourced entry with the same
     * voucher id.
     *
     * <p>Status mapping:
     * <ul>
     *   <li>{@code Unclaimed} → {@link PortalVoucherStatus#ISSUED}</li>
     *   <li>{@code Claimed} → {@link PortalVoucherStatus#ISSUED}</li>
     *   <li>{@code Expired} → {@link PortalVoucherStatus#EXPIRED}</li>
     *   <li>{@code Revoked} → {@link PortalVoucherStatus#REVOKED}</li>
     *   <li>{@code ManualAttention} → {@link PortalVoucherStatus#ISSUED}</li>
     * </ul>
     */
    private static PortalVoucherDetailProjection synthesizeFromCashback(CashbackRecord cb) {
        // The cashback amount becomes the face value and its unit becomes the currency. ISSUED is
        // the fallback status.
        return new PortalVoucherDetailProjection(
                cb.getVoucherId(),
                cb.getAmountMinor(),
                cb.getUnit(),
                mapCashbackStatus(cb.getStatus(), PortalVoucherStatus.ISSUED),
                cb.getCreatedAt(),
                cb.getExpiresAt(),
                null,          // redeemedAt — not tracked on CashbackRecord
                null,          // campaignId — not carried by CashbackRecord
                cb.getMemo());
    }

    private static PortalVoucherStatus mapCashbackStatus(
            CashbackRecord.Status s, PortalVoucherStatus fallback) {
        // A null status also falls back.
        if (s == null) {
            return fallback;
        }
        // The switch expression has no default, so it must name every constant of the enum. A new
        // status will not build until it is mapped here.
        return switch (s) {
            case Revoked -> PortalVoucherStatus.REVOKED;
            case Expired -> PortalVoucherStatus.EXPIRED;
            case Claimed, Unclaimed, ManualAttention -> fallback;
        };
    }

    private List<PortalVoucherDetailProjection> filterRange(List<PortalVoucherDetailProjection> vouchers,
                                                            Instant from,
                                                            Instant to) {
        // Both bounds are inclusive, and a null bound leaves that side open.
        return vouchers.stream()
                .filter(voucher -> from == null || !voucher.createdAt().isBefore(from))
                .filter(voucher -> to == null || !voucher.createdAt().isAfter(to))
                .toList();
    }

    private static List<PortalVoucherDetailProjection> nonRedeemed(List<PortalVoucherDetailProjection> vouchers) {
        // Only REDEEMED is removed; ISSUED, EXPIRED and REVOKED all remain.
        return vouchers.stream()
                .filter(voucher -> voucher.status() != PortalVoucherStatus.REDEEMED)
                .toList();
    }

    /**
     * Filters VoucherRequest redemptions by date range.
     */
    private List<PortalRedemption> filterRedemptionRange(List<PortalRedemption> redemptions,
                                                         Instant from,
                                                         Instant to) {
        // Same inclusive, null-open bounds as filterRange, but applied to redeemedAt.
        return redemptions.stream()
                .filter(r -> from == null || !r.redeemedAt().isBefore(from))
                .filter(r -> to == null || !r.redeemedAt().isAfter(to))
                .toList();
    }

    private List<PortalVoucherDetailProjection> applyFilter(List<PortalVoucherDetailProjection> vouchers,
                                                            PortalDashboardPort.VoucherFilter filter) {
        // A null or empty status set matches all statuses. The campaign match is exact. Search is
        // a case-sensitive substring test on id or memo, and a blank search matches everything.
        // The expiry filter drops vouchers without expiresAt but keeps ones already expired, since
        // it has no lower bound. The result is ordered newest createdAt first.
        return vouchers.stream()
                .filter(voucher -> filter.statuses() == null
                        || filter.statuses().isEmpty()
                        || filter.statuses().contains(voucher.status()))
                .filter(voucher -> filter.campaignId() == null
                        || filter.campaignId().equals(voucher.campaignId()))
                .filter(voucher -> filter.search() == null
                        || filter.search().isBlank()
                        || voucher.voucherId().contains(filter.search())
                        || (voucher.memo() != null && voucher.memo().contains(filter.search())))
                .filter(voucher -> filter.expiresWithinDays() == null
                        || (voucher.expiresAt() != null
                        && voucher.expiresAt().isBefore(Instant.now().plus(filter.expiresWithinDays(), ChronoUnit.DAYS))))
                .filter(voucher -> filter.from() == null
                        || !voucher.createdAt().isBefore(filter.from()))
                .filter(voucher -> filter.to() == null
                        || !voucher.createdAt().isAfter(filter.to()))
                .sorted(Comparator.comparing(PortalVoucherDetailProjection::createdAt).reversed())
                .toList();
    }

    private PortalVoucherItem toItem(PortalVoucherDetailProjection projection) {
        // List items leave claimUrl and faceValueFiat null, unlike the detail view. Each item
        // triggers one BurnPort status lookup.
        return new PortalVoucherItem(
                projection.voucherId(),
                projection.faceValueMinor(),
                projection.currency(),
                projection.status(),
                projection.createdAt(),
                projection.expiresAt(),
                projection.redeemedAt(),
                projection.campaignId(),
                projection.memo(),
                null, // faceValueFiat
                null, // claimUrl
                "CONFIRMED", // settlementStatus
                burnPort.getBurnStatus(projection.voucherId()));
    }
}
