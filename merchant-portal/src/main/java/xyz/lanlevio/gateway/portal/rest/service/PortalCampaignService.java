/*
 * Manages a merchant's campaigns: records are stored per merchant pubkey, and each read adds
 * voucher metrics fetched from the wallet. create and update reject a name the merchant already
 * uses before saving. get, update and delete all look the campaign up through findCampaign, so a
 * campaign owned by another merchant fails exactly like a missing one. Both the performance view
 * and the one-row CSV export are built from the summary, so they also fall back to an empty
 * voucher list when the wallet call fails.
 */
package xyz.lanlevio.gateway.portal.rest.service;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignPerformance;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignRequest;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignStatus;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignSummary;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;
import xyz.lanlevio.gateway.api.port.PortalCampaignPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.portal.rest.export.CsvSafe;
import xyz.lanlevio.gateway.portal.rest.persistence.PortalCampaignEntity;
import xyz.lanlevio.gateway.portal.rest.persistence.PortalCampaignRepository;

@Service
public class PortalCampaignService implements PortalCampaignPort {

    private static final Logger LOG = LoggerFactory.getLogger(PortalCampaignService.class);

    private final PortalCampaignRepository campaignRepository;
    private final WalletPort walletPort;

    public PortalCampaignService(PortalCampaignRepository campaignRepository, WalletPort walletPort) {
        this.campaignRepository = campaignRepository;
        this.walletPort = walletPort;
    }

    @Override
    public PortalCampaignResponse create(String pubkey, PortalCampaignRequest request) {
        // Names need only be unique among one merchant's campaigns; another pubkey may reuse the
        // same name.
        if (campaignRepository.existsByMerchantPubkeyAndName(pubkey, request.name())) {
            throw new PortalCampaignPort.CampaignNameConflictException(request.name());
        }

        var entity = new PortalCampaignEntity();
        // The id is a random UUID string assigned here, before the first save.
        entity.setId(UUID.randomUUID().toString());
        entity.setMerchantPubkey(pubkey);
        entity.setName(request.name());
        entity.setDescription(request.description());
        entity.setStartDate(request.startDate());
        entity.setEndDate(request.endDate());
        entity.setDefaultFaceValueMinor(request.defaultFaceValueMinor());
        entity.setDefaultExpiryDays(request.defaultExpiryDays());
        entity.setCreatedAt(Instant.now());
        // Copying createdAt makes a new record show identical timestamps, rather than two separate
        // Instant.now() readings a moment apart.
        entity.setUpdatedAt(entity.getCreatedAt());
        return toResponse(campaignRepository.save(entity));
    }

    @Override
    public List<PortalCampaignSummary> list(String pubkey) {
        // toSummary makes its own wallet call for every campaign, so listing N campaigns issues N
        // wallet requests.
        return campaignRepository.findByMerchantPubkey(pubkey).stream()
                .map(entity -> toSummary(pubkey, entity))
                .toList();
    }

    @Override
    public PortalCampaignSummary get(String pubkey, String campaignId) {
        return toSummary(pubkey, findCampaign(pubkey, campaignId));
    }

    @Override
    public PortalCampaignResponse update(String pubkey, String campaignId, PortalCampaignRequest request) {
        // Loading first means an unknown or foreign id fails with not-found before any name check
        // runs.
        var entity = findCampaign(pubkey, campaignId);
        // Excluding this campaign's own id lets a request that keeps the current name pass without
        // a conflict.
        if (campaignRepository.existsByMerchantPubkeyAndNameAndIdNot(pubkey, request.name(), campaignId)) {
            throw new PortalCampaignPort.CampaignNameConflictException(request.name());
        }

        entity.setName(request.name());
        entity.setDescription(request.description());
        entity.setStartDate(request.startDate());
        entity.setEndDate(request.endDate());
        entity.setDefaultFaceValueMinor(request.defaultFaceValueMinor());
        entity.setDefaultExpiryDays(request.defaultExpiryDays());
        // Only updatedAt is refreshed; createdAt keeps its original value.
        entity.setUpdatedAt(Instant.now());
        return toResponse(campaignRepository.save(entity));
    }

    @Override
    public void delete(String pubkey, String campaignId) {
        // The lookup is scoped by pubkey, so another merchant's campaign id throws not-found
        // instead of being deleted.
        campaignRepository.delete(findCampaign(pubkey, campaignId));
    }

    @Override
    public PortalCampaignPerformance getCampaignPerformance(String pubkey, String campaignId) {
        // Counts, rate, values and currency are copied from the summary. The last two fields are
        // passed as null and an empty list.
        var summary = get(pubkey, campaignId);
        return new PortalCampaignPerformance(
                summary.id(),
                summary.name(),
                summary.vouchersIssued(),
                summary.vouchersRedeemed(),
                summary.redemptionRate(),
                summary.valueIssuedMinor(),
                summary.valueRedeemedMinor(),
                summary.currency(),
                null,
                List.of());
    }

    @Override
    public String exportCampaignCsv(String pubkey, String campaignId) {
        var summary = get(pubkey, campaignId);
        // Produces a header line and one data line, each ending in a newline. Text fields go
        // through CsvSafe.field, a null status is handed to it as null, and the numeric fields are
        // appended directly.
        return "campaign_id,name,status,vouchers_issued,vouchers_redeemed,value_issued_minor,value_redeemed_minor,currency\n"
                + CsvSafe.field(summary.id()) + "," + CsvSafe.field(summary.name()) + "," + CsvSafe.field(summary.status() == null ? null : summary.status().toString()) + ","
                + summary.vouchersIssued() + "," + summary.vouchersRedeemed() + "," + summary.valueIssuedMinor() + ","
                + summary.valueRedeemedMinor() + "," + CsvSafe.field(summary.currency()) + "\n";
    }

    private PortalCampaignEntity findCampaign(String pubkey, String campaignId) {
        // The query matches on id and pubkey together, which is what confines every caller to the
        // merchant's own campaigns.
        return campaignRepository.findByIdAndMerchantPubkey(campaignId, pubkey)
                .orElseThrow(() -> new PortalCampaignPort.CampaignNotFoundException(campaignId));
    }

    private PortalCampaignResponse toResponse(PortalCampaignEntity entity) {
        return new PortalCampaignResponse(
                entity.getId(),
                entity.getName(),
                entity.getDescription(),
                entity.getStartDate(),
                entity.getEndDate(),
                entity.getDefaultFaceValueMinor(),
                entity.getDefaultExpiryDays(),
                entity.getCreatedAt(),
                entity.getUpdatedAt());
    }

    private PortalCampaignSummary toSummary(String pubkey, PortalCampaignEntity entity) {
        List<PortalVoucherDetailProjection> vouchers;
        try {
            // Metrics come from the first page of wallet vouchers; if the wallet is unavailable they fall back to empty
            vouchers = PortalVoucherMetrics.filterByCampaign(walletPort.listVouchers(null, 1, 500), pubkey, entity.getId());
        } catch (WalletPort.WalletOperationException | UnsupportedOperationException e) {
            // Logged only at debug level; the summary is still built, with an empty voucher list.
            LOG.debug("portal_campaign_metrics_unavailable campaign_id={} reason={}", entity.getId(), e.getMessage());
            vouchers = List.of();
        }
        // Issued is the number of vouchers matched to this campaign, and redeemed counts those
        // with REDEEMED status. For example, 10 matched vouchers with 3 redeemed give issued 10
        // and redeemed 3.
        return new PortalCampaignSummary(
                entity.getId(),
                entity.getName(),
                entity.getDescription(),
                entity.getStartDate(),
                entity.getEndDate(),
                entity.getDefaultFaceValueMinor(),
                entity.getDefaultExpiryDays(),
                computeStatus(entity.getStartDate(), entity.getEndDate()),
                vouchers.size(),
                (int) vouchers.stream().filter(v -> v.status() == PortalVoucherStatus.REDEEMED).count(),
                PortalVoucherMetrics.redemptionRate(vouchers),
                PortalVoucherMetrics.totalIssued(vouchers),
                PortalVoucherMetrics.totalRedeemed(vouchers),
                PortalVoucherMetrics.currency(vouchers),
                entity.getCreatedAt(),
                entity.getUpdatedAt());
    }

    /**
     * Both bounds are inclusive: on the start date or the end date itself the result is ACTIVE. It
     * is UPCOMING only before the start and ENDED only after the end. LocalDate.now() reads the
     * system default time zone.
     */
    private PortalCampaignStatus computeStatus(LocalDate startDate, LocalDate endDate) {
        var today = LocalDate.now();
        if (today.isBefore(startDate)) {
            return PortalCampaignStatus.UPCOMING;
        }
        if (today.isAfter(endDate)) {
            return PortalCampaignStatus.ENDED;
        }
        return PortalCampaignStatus.ACTIVE;
    }
}
