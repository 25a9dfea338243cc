/*
 * Checks, under the staging profile with mock payment switched on, that a voucher created without
 * funding the caller can be settled through the mockpay endpoint, and that it then reads as issued
 * with a confirmed payment.
 */
package xyz.lanlevio.gateway.customer;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/** The staging-only mock payment of a voucher's invoice through phoenixd. */
@ActiveProfiles("staging")
@TestPropertySource(properties = "gateway.wallet.mock-payment.enabled=true")
class MockPaymentJobTest extends WalletTestBase {

    @Test
    void pendingVoucherIsPaidThroughPhoenixdAndIssued() {
        Nip98 merchant = new Nip98();
        Reply created = call("POST", "/api/v1/wallet/vouchers", "{\"face_value\":2000000,\"face_unit\":\"sat\","
                + "\"face_decimals\":0,\"backing_strategy\":\"MINIMAL\",\"expires_in_days\":30}", merchant);
        String id = created.json().path("voucher_id").asText();

        // No fund or payInvoice call comes before this, so the mockpay request alone must settle
        // the 2,000,000-sat invoice. The reply says "paid", while the voucher itself then reads
        // "issued", compared ignoring case.
        Reply paid = call("POST", "/api/v1/wallet/vouchers/" + id + "/mockpay", null, merchant);
        assertThat(paid.json().path("status").asText()).as(paid.brief()).isEqualTo("paid");
        assertThat(call("GET", "/api/v1/wallet/vouchers/" + id, null, merchant).json().path("status").asText())
                .isEqualToIgnoringCase("issued");
        assertThat(call("GET", "/api/v1/wallet/vouchers/" + id + "/payment-status", null, merchant).json()
                .path("payment_state").asText()).isEqualTo("CONFIRMED");
    }
}
