package xyz.lanlevio.gateway.api.port;

import java.util.List;

import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignPerformance;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignRequest;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignSummary;

/**
 * Port for campaign CRUD operations in the merchant portal.
 *
 * <p>Handles campaign lifecycle management including create, read, update, delete,
 * performance metrics, and CSV export.
 *
 * <p><strong>Authorization:</strong> All operations use the merchant's Nostr pubkey
 * for authorization. Merchants can only access their own campaigns.
 *
 * @see PortalDashboardPort for voucher and dashboard operations
 */
public interface PortalCampaignPort {

    // ── Campaign CRUD ────────────────────────────────────────────────────

    /**
     * Create a new campaign.
     *
     * @param pubkey merchant nostr pubkey
     * @param request campaign configuration
     * @return created campaign details
     * @throws CampaignNameConflictException if campaign name already exists
     */
    PortalCampaignResponse create(String pubkey, PortalCampaignRequest request);

    /**
     * List all campaigns for a merchant.
     *
     * @param pubkey merchant nostr pubkey
     * @return list of campaigns with status
     */
    List<PortalCampaignSummary> list(String pubkey);

    /**
     * Get a single campaign by ID.
     *
     * @param pubkey merchant nostr pubkey
     * @param campaignId UUID of the campaign
     * @return campaign configuration and metadata
     * @throws CampaignNotFoundException if campaign doesn't exist or belongs to another merchant
     */
    PortalCampaignSummary get(String pubkey, String campaignId);

    /**
     * Update a campaign's configuration.
     *
     * @param pubkey merchant nostr pubkey
     * @param campaignId UUID of the campaign
     * @param request campaign configuration updates
     * @return updated campaign details
     * @throws CampaignNotFoundException if campaign doesn't exist or belongs to another merchant
     * @throws CampaignNameConflictException if new name conflicts with existing campaign
     */
    PortalCampaignResponse update(String pubkey, String campaignId, PortalCampaignRequest request);

    /**
     * Delete a campaign.
     *
     * @param pubkey merchant nostr pubkey
     * @param campaignId UUID of the campaign
     * @throws CampaignNotFoundException if campaign doesn't exist or belongs to another merchant
     */
    void delete(String pubkey, String campaignId);

    // ── Performance & Metrics ────────────────────────────────────────────

    /**
     * Get campaign performance metrics.
     *
     * @param pubkey merchant nostr pubkey
     * @param campaignId UUID of the campaign
     * @return performance breakdown
     * @throws CampaignNotFoundException if campaign doesn't exist or belongs to another merchant
     */
    PortalCampaignPerformance getCampaignPerformance(String pubkey, String campaignId);

    // ── Export ───────────────────────────────────────────────────────────

    /**
     * Export campaign data as CSV.
     *
     * @param pubkey merchant nostr pubkey
     * @param campaignId UUID of the campaign
     * @return CSV data as string
     * @throws CampaignNotFoundException if campaign doesn't exist or belongs to another merchant
     */
    String exportCampaignCsv(String pubkey, String campaignId);

    // ── Exceptions ───────────────────────────────────────────────────────

    /**
     * Campaign not found or not owned by merchant.
     */
    class CampaignNotFoundException extends RuntimeException {
        /**
         * Thrown both for a missing campaign and for another merchant's campaign, so callers
         * cannot tell the two apart.
         */
        private final String campaignId;

        public CampaignNotFoundException(String campaignId) {
            // The message holds only the requested ID, never an owner, so it is the same for both
            // cases.
            super("Campaign not found: " + campaignId);
            this.campaignId = campaignId;
        }

        /**
         * Gives handlers the requested ID without parsing the message.
         */
        public String getCampaignId() {
            return campaignId;
        }
    }

    /**
     * Campaign name already exists within this merchant.
     */
    class CampaignNameConflictException extends RuntimeException {
        /**
         * Thrown on create and on update when the new name clashes.
         */
        private final String name;

        public CampaignNameConflictException(String name) {
            // Names are unique only within one merchant, so two merchants may use the same name
            // without this being thrown.
            super("Campaign name already exists: " + name);
            this.name = name;
        }

        /**
         * Returns the name exactly as the caller sent it.
         */
        public String getName() {
            return name;
        }
    }
}
