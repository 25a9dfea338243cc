package xyz.lanlevio.gateway.portal.rest.persistence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PortalCampaignRepository extends JpaRepository<PortalCampaignEntity, String> {
    /**
     * Name uniqueness is scoped per merchant; the same name under another merchant pubkey does not
     * count.
     */
    boolean existsByMerchantPubkeyAndName(String merchantPubkey, String name);

    // Exclusion-based name uniqueness for update path (excludes the campaign being updated)
    boolean existsByMerchantPubkeyAndNameAndIdNot(
            String merchantPubkey, String name, String excludeId);

    // Merchant-scoped list and lookup
    List<PortalCampaignEntity> findByMerchantPubkey(String merchantPubkey);

    /**
     * Returns empty when the id exists but belongs to another merchant.
     */
    Optional<PortalCampaignEntity> findByIdAndMerchantPubkey(String id, String merchantPubkey);
}
