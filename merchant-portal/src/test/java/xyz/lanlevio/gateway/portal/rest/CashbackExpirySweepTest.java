/*
 * Checks the cashback expiry sweep by calling CashbackService.expireLapsedCashbacks directly
 * instead of waiting for its schedule, which PortalTest sets to a one-day interval. Each test
 * seeds its own cashback through lapsedCashback. That helper puts an ISSUED voucher in the shared
 * UpstreamFakes.VOUCHERS map and saves an Unclaimed record for it whose expiry is already past.
 * The first test reads back the record status and the voucher status. The second first puts the
 * voucher in FAILING_REVOKES so the wallet fake answers its revoke with 500, and then expects the
 * record to end in ManualAttention with compensation state burn_failed.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.portal.rest.cashback.CashbackService;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecord;
import xyz.lanlevio.gateway.portal.rest.persistence.CashbackRecordRepository;

/** The scheduled sweep expires lapsed unclaimed cashbacks and revokes their vouchers. */
class CashbackExpirySweepTest extends PortalTest {

    @Autowired
    CashbackService cashbackService;

    @Autowired
    CashbackRecordRepository repository;

    @Test
    void lapsedCashbackIsExpiredAndItsVoucherRevoked() {
        CashbackRecord lapsed = lapsedCashback();

        cashbackService.expireLapsedCashbacks();

        assertThat(repository.findById(lapsed.getCashbackId()).orElseThrow().getStatus())
                .isEqualTo(CashbackRecord.Status.Expired);
        assertThat(UpstreamFakes.VOUCHERS.get(lapsed.getVoucherId()).status()).isEqualTo("REVOKED");
    }

    @Test
    void aVoucherTheWalletWillNotRevokeIsLeftForManualAttention() {
        CashbackRecord lapsed = lapsedCashback();
        // Once the id is in this set, the wallet fake's revoke endpoint answers 500 for this
        // voucher, which is the failure the sweep has to record.
        UpstreamFakes.FAILING_REVOKES.add(lapsed.getVoucherId());

        cashbackService.expireLapsedCashbacks();

        CashbackRecord swept = repository.findById(lapsed.getCashbackId()).orElseThrow();
        assertThat(swept.getStatus()).isEqualTo(CashbackRecord.Status.ManualAttention);
        assertThat(swept.getCompensationState()).isEqualTo(CashbackRecord.CompensationState.burn_failed);
    }

    private CashbackRecord lapsedCashback() {
        String voucherId = "v-" + UUID.randomUUID();
        UpstreamFakes.VOUCHERS.put(voucherId, VoucherResponse.builder().voucherId(voucherId).faceValue(300)
                .faceUnit("EUR").status("ISSUED").issuedAt(Instant.now()).build());
        // The record is created 40 days ago with an expiry 30 days after creation, so it lapsed 10
        // days before now and is due for the sweep.
        Instant created = Instant.now().minus(40, ChronoUnit.DAYS);
        return repository.save(new CashbackRecord(UUID.randomUUID(), HexFormat.of().parseHex(newPubkey()),
                UUID.randomUUID(), 300, "EUR", null, "http://127.0.0.1:3338", voucherId,
                "ref" + UUID.randomUUID().toString().replace("-", ""), "http://127.0.0.1:8086/c/x", "salt",
                created.plus(30, ChronoUnit.DAYS), CashbackRecord.Status.Unclaimed, created));
    }
}
