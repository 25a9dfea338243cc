/*
 * Runs a two-step voucher purchase over Lightning: createPurchase records a PENDING purchase keyed
 * by the invoice's payment hash, and confirmPurchase later checks the payment preimage, asks the
 * wallet for a voucher and sends a nutzap. Purchase state lives in the repository, so the two
 * calls can arrive as separate requests but must come in that order, and within the expiry window.
 * Confirmation waits on the wallet by polling until a PENDING voucher settles or a ten-second
 * deadline passes. The status and list methods read stored purchases and report pending ones past
 * their deadline as EXPIRED without writing that back.
 */
package xyz.lanlevio.gateway.customer.adapter;

import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.PurchaseStatusResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapResponse;
import xyz.lanlevio.gateway.api.dto.sync.SendNutzapRequest;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.NutzapPort;
import xyz.lanlevio.gateway.api.port.VoucherPurchasePort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.persistence.VoucherPurchaseRepository;
import xyz.lanlevio.gateway.customer.service.PreimageVerificationService;
import xyz.lanlevio.gateway.customer.util.Bolt11Utils;

/**
 * Implementation of VoucherPurchasePort for purchase orchestration.
 * Handles the voucher purchase flow from invoice creation to voucher delivery.
 */
@Component
public class VoucherPurchaseAdapter implements VoucherPurchasePort {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherPurchaseAdapter.class);
    /**
     * A purchase stays payable for this long after creation; both confirmPurchase and
     * toStatusResponse compare the current time against the expiresAt derived from it.
     */
    private static final Duration DEFAULT_EXPIRY = Duration.ofMinutes(15);
    /**
     * Used as the amount of the nutzap sent to the customer after the voucher is created, in the
     * unit "sat".
     */
    private static final long MINIMAL_BACKING_SATS = 10L; // Minimal sats to back the voucher

    /**
     * When true, createPurchase accepts an invoice whose payment hash cannot be extracted by
     * substituting a hash derived from the invoice text.
     */
    @Value("${gateway.dev-mode:false}")
    private boolean devMode;

    private final VoucherPurchaseRepository purchaseRepository;
    private final PreimageVerificationService preimageService;
    private final WalletPort walletPort;
    private final NutzapPort nutzapPort;

    public VoucherPurchaseAdapter(
            VoucherPurchaseRepository purchaseRepository,
            PreimageVerificationService preimageService,
            WalletPort walletPort,
            NutzapPort nutzapPort) {
        this.purchaseRepository = purchaseRepository;
        this.preimageService = preimageService;
        this.walletPort = walletPort;
        this.nutzapPort = nutzapPort;
    }

    @Override
    public CreatePurchaseResponse createPurchase(CreatePurchaseRequest request) {
        LOGGER.info("voucher_purchase_create_request customer={} face_value={} {} amount_sats={}",
                truncatePubkey(request.customerPubkey()), request.faceValue(), request.faceUnit(), request.amountSats());

        // Extract payment hash from BOLT11
        String paymentHash = Bolt11Utils.extractPaymentHash(request.bolt11());
        // The dev-mode fallback applies only when extraction returned null. A parseable invoice
        // always keeps its real payment hash, whatever the mode.
        if (paymentHash == null && devMode) {
            // Dev mode: generate a test payment hash by hashing the BOLT11 string
            paymentHash = generateTestPaymentHash(request.bolt11());
            LOGGER.warn("voucher_purchase_dev_mode using_test_payment_hash={}", truncateHash(paymentHash));
        }
        if (paymentHash == null) {
            LOGGER.warn("voucher_purchase_create_failed reason=invalid_bolt11");
            throw new IllegalArgumentException("Invalid BOLT11 invoice - could not extract payment hash");
        }

        // Check for duplicate payment hash
        if (purchaseRepository.findByPaymentHash(paymentHash).isPresent()) {
            // The payment hash must be unique across purchases, so the same invoice cannot back
            // two purchases. Duplicates are rejected before anything is saved.
            LOGGER.warn("voucher_purchase_create_failed reason=duplicate_payment_hash");
            throw new DuplicatePaymentHashException("A purchase with this payment hash already exists");
        }

        // Generate purchase ID
        String purchaseId = "vp-" + UUID.randomUUID().toString().substring(0, 12);
        // The ID is "vp-" plus the first 12 characters of a random UUID string. For example,
        // 123e4567-e89b-... gives vp-123e4567-e89, which still includes the UUID's first hyphen.
        Instant now = Instant.now();
        // Created at 10:00:00, a purchase expires at 10:15:00.
        Instant expiresAt = now.plus(DEFAULT_EXPIRY);

        // Create and save the purchase
        VoucherPurchaseRepository.VoucherPurchase purchase = VoucherPurchaseRepository.VoucherPurchase.builder()
                .purchaseId(purchaseId)
                .customerPubkey(request.customerPubkey())
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .faceDecimals(2) // Default to 2 decimal places
                .amountSats(request.amountSats())
                .merchantLud16(request.merchantLud16())
                .merchantPubkey(request.merchantPubkey())
                .bolt11(request.bolt11())
                .paymentHash(paymentHash)
                .status("PENDING")
                .createdAt(now)
                .expiresAt(expiresAt)
                .build();

        // The purchase must be stored before the response goes out, because confirmPurchase looks
        // it up by this ID.
        purchaseRepository.save(purchase);

        // The merchant pubkey is cut to its first 12 characters plus "...", or logged as "null"
        // when absent.
        LOGGER.info("voucher_purchase_create_success purchase_id={} payment_hash={} expires_at={} merchant_pubkey={}",
                purchaseId, truncateHash(paymentHash), expiresAt, 
                request.merchantPubkey() != null ? request.merchantPubkey().substring(0, Math.min(12, request.merchantPubkey().length())) + "..." : "null");

        return CreatePurchaseResponse.builder()
                .purchaseId(purchaseId)
                .paymentHash(paymentHash)
                .status("PENDING")
                .expiresAt(expiresAt)
                .createdAt(now)
                .build();
    }

    /**
     * The steps run in a fixed order. Already CONFIRMED or DELIVERED purchases return early, then
     * expiry is checked, then the preimage. Only after all three pass are a voucher and nutzap
     * produced and the stored record updated.
     */
    @Override
    public ConfirmPurchaseResponse confirmPurchase(String purchaseId, ConfirmPurchaseRequest request) {
        LOGGER.info("voucher_purchase_confirm_request purchase_id={}", purchaseId);

        // Find the purchase
        VoucherPurchaseRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException(purchaseId));

        // Check if already confirmed
        if ("CONFIRMED".equals(purchase.status()) || "DELIVERED".equals(purchase.status())) {
            // A repeated confirm gets a non-error reply and does not create a second voucher.
            LOGGER.warn("voucher_purchase_confirm_failed purchase_id={} reason=already_confirmed", purchaseId);
            return ConfirmPurchaseResponse.alreadyConfirmed(purchaseId);
        }

        // Check if expired
        if ("EXPIRED".equals(purchase.status()) || Instant.now().isAfter(purchase.expiresAt())) {
            // Expiry is taken either from the stored status or from the clock, because a purchase
            // can be past its deadline while still stored as PENDING.
            LOGGER.warn("voucher_purchase_confirm_failed purchase_id={} reason=expired", purchaseId);
            // Calls the repository's bulk expiry method and then returns the expired reply, with
            // the stored purchase left otherwise untouched by this method.
            purchaseRepository.expirePendingPurchases();
            return ConfirmPurchaseResponse.expired(purchaseId);
        }

        // Verify the preimage
        boolean valid = preimageService.verifyPreimage(purchase.bolt11(), request.paymentPreimage());
        // The preimage is checked against the stored BOLT11, not against anything the caller
        // resends. A mismatch returns a reply rather than throwing, and the purchase stays
        // PENDING.
        if (!valid) {
            LOGGER.warn("voucher_purchase_confirm_failed purchase_id={} reason=invalid_preimage", purchaseId);
            return ConfirmPurchaseResponse.invalidPreimage(purchaseId, 
                    "Payment preimage does not match the invoice payment hash");
        }

        // Resolve issuerId: prefer merchantPubkey, fall back to merchantLud16
        String issuerId = (purchase.merchantPubkey() != null && !purchase.merchantPubkey().isBlank())
                ? purchase.merchantPubkey()
                : purchase.merchantLud16();
        
        // The issuer is the merchant pubkey when it is non-null and non-blank, otherwise the
        // lightning address. It is logged cut to 16 characters plus "...".
        LOGGER.debug("voucher_purchase_issuer_id purchase_id={} merchant_pubkey={} merchant_lud16={} resolved_issuer_id={}",
                purchase.purchaseId(), 
                purchase.merchantPubkey() != null ? purchase.merchantPubkey().substring(0, Math.min(12, purchase.merchantPubkey().length())) + "..." : "null",
                purchase.merchantLud16(),
                issuerId != null && issuerId.length() > 16 ? issuerId.substring(0, 16) + "..." : issuerId);

        // Create the voucher using MINIMAL backing strategy
        VoucherResponse voucher;
        // Creating the voucher and waiting for it share one try, so a wallet error, an interrupt
        // or a finalization timeout all end in the FAILED reply below.
        try {
            CreateVoucherRequest voucherRequest = CreateVoucherRequest.builder()
                    .faceValue(purchase.faceValue())
                    .faceUnit(purchase.faceUnit())
                    .faceDecimals(purchase.faceDecimals())
                    .backingStrategy(BackingStrategy.MINIMAL)
                    .issuerId(issuerId)
                    .memo("Purchase via Lightning payment")
                    .build();

            // The voucher copies the face value, unit and decimals stored at creation time, and
            // the request asks for MINIMAL backing.
            voucher = walletPort.createVoucher(voucherRequest);
            LOGGER.info("voucher_purchase_voucher_created purchase_id={} voucher_id={} status={}",
                    purchaseId, voucher.voucherId(), voucher.status());
            
            // Wait for the voucher to be finalized if it's still pending
            if ("PENDING".equals(voucher.status())) {
                // Runs only for vouchers the wallet returns as PENDING. The voucher that comes
                // back replaces the first one, so the token and amounts used later come from the
                // settled state.
                voucher = waitForVoucherFinalization(voucher.voucherId(), purchaseId);
            }
        } catch (Exception e) {
            // On failure the purchase is not marked confirmed, so it stays PENDING in storage and
            // can be confirmed again until it expires.
            LOGGER.error("voucher_purchase_voucher_creation_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            return ConfirmPurchaseResponse.builder()
                    .purchaseId(purchaseId)
                    .status("FAILED")
                    .message("Failed to create voucher: " + e.getMessage())
                    .build();
        }

        // Send nutzap to customer
        String nutzapEventId = null;
        // Nutzap failure is tolerated. nutzapEventId then stays null and is stored and returned as
        // null.
        try {
            // The nutzap goes to the pubkey recorded at purchase creation. Its comment reads, for
            // example, "Voucher: 500 USD" for a face value of 500 in USD, and the relay list is
            // empty.
            SendNutzapRequest nutzapRequest = SendNutzapRequest.builder()
                    .recipientPubkey(purchase.customerPubkey())
                    .amount(MINIMAL_BACKING_SATS)
                    .unit("sat")
                    .comment("Voucher: " + purchase.faceValue() + " " + purchase.faceUnit())
                    .relayUrls(List.of())
                    .build();

            NutzapResponse nutzapResponse = nutzapPort.sendNutzap(nutzapRequest);
            nutzapEventId = nutzapResponse.eventId();
            LOGGER.info("voucher_purchase_nutzap_sent purchase_id={} event_id={}", purchaseId, nutzapEventId);
        } catch (Exception e) {
            LOGGER.warn("voucher_purchase_nutzap_failed purchase_id={} error={} (voucher still created)",
                    purchaseId, e.getMessage());
            // Don't fail the whole purchase if nutzap fails - voucher was created
        }

        // Update purchase status
        purchaseRepository.confirmPurchase(purchaseId, request.paymentPreimage(), 
                voucher.voucherId(), nutzapEventId, voucher.token());

        // By this point the repository holds the preimage, voucher ID, nutzap event ID and voucher
        // token for this purchase.
        LOGGER.info("voucher_purchase_confirm_success purchase_id={} voucher_id={} nutzap_event_id={}",
                purchaseId, voucher.voucherId(), nutzapEventId);

        // The face fields come from the stored purchase and the token amount, ratio and strategy
        // from the voucher. confirmedAt is taken here, since no timestamp is passed to the
        // repository.
        return ConfirmPurchaseResponse.builder()
                .purchaseId(purchaseId)
                .status("CONFIRMED")
                .voucherId(voucher.voucherId())
                .nutzapEventId(nutzapEventId)
                .token(voucher.token())
                .faceValue(purchase.faceValue())
                .faceUnit(purchase.faceUnit())
                .faceDecimals(purchase.faceDecimals())
                .tokenAmount(voucher.tokenAmount())
                .issuanceRatio(voucher.issuanceRatio())
                .backingStrategy(voucher.backingStrategy() != null ? voucher.backingStrategy().name() : null)
                .issuerId(issuerId)
                .confirmedAt(Instant.now())
                .message("Payment verified. Voucher created and sent to your wallet.")
                .build();
    }

    @Override
    public Optional<PurchaseStatusResponse> getPurchaseStatus(String purchaseId) {
        // Returns empty when the ID is unknown, unlike confirmPurchase, which throws
        // PurchaseNotFoundException.
        LOGGER.debug("voucher_purchase_status_request purchase_id={}", purchaseId);

        return purchaseRepository.findById(purchaseId).map(this::toStatusResponse);
    }

    @Override
    public List<PurchaseStatusResponse> listByCustomer(String customerPubkey, int limit, int offset) {
        // limit and offset pass straight to the repository, and each row goes through
        // toStatusResponse, so expired-but-pending rows show as EXPIRED.
        return purchaseRepository.findByCustomerPubkey(customerPubkey, limit, offset).stream()
                .map(this::toStatusResponse)
                .toList();
    }

    @Override
    public List<PurchaseStatusResponse> listByMerchant(String merchantPubkey, int limit, int offset) {
        // Filters by merchant pubkey only, so purchases stored with just a lightning address and
        // no pubkey do not match here.
        return purchaseRepository.findByMerchantPubkey(merchantPubkey, limit, offset).stream()
                .map(this::toStatusResponse)
                .toList();
    }

    /**
     * The EXPIRED status here is computed for the reply only. For example, a purchase created at
     * 10:00 and still PENDING at 10:20 reads EXPIRED, while its stored status stays PENDING. The
     * reply carries no token or preimage.
     */
    private PurchaseStatusResponse toStatusResponse(VoucherPurchaseRepository.VoucherPurchase purchase) {
        // Check if expired but still pending
        String status = purchase.status();
        if ("PENDING".equals(status) && Instant.now().isAfter(purchase.expiresAt())) {
            status = "EXPIRED";
        }

        return PurchaseStatusResponse.builder()
                .purchaseId(purchase.purchaseId())
                .status(status)
                .faceValue(purchase.faceValue())
                .faceUnit(purchase.faceUnit())
                .amountSats(purchase.amountSats())
                .merchantLud16(purchase.merchantLud16())
                .paymentHash(purchase.paymentHash())
                .voucherId(purchase.voucherId())
                .nutzapEventId(purchase.nutzapEventId())
                .createdAt(purchase.createdAt())
                .expiresAt(purchase.expiresAt())
                .confirmedAt(purchase.confirmedAt())
                .build();
    }

    /**
     * Thrown when a purchase is not found.
     */
    public static class PurchaseNotFoundException extends RuntimeException {
        /**
         * Thrown by confirmPurchase when the ID has no stored purchase.
         */
        public PurchaseNotFoundException(String purchaseId) {
            super("Purchase not found: " + purchaseId);
        }
    }

    /**
     * Thrown when a duplicate payment hash is submitted.
     */
    public static class DuplicatePaymentHashException extends RuntimeException {
        /**
         * Thrown by createPurchase before anything is saved, when a purchase already holds the
         * same payment hash.
         */
        public DuplicatePaymentHashException(String message) {
            super(message);
        }
    }

    // ==================== Logging helpers ====================

    /**
     * Truncates a pubkey for safe logging (first 8 chars + ...).
     */
    private String truncatePubkey(String pubkey) {
        // Only values longer than 16 characters are shortened. A 64-character hex key logs as its
        // first 8 characters plus "...", while a 16-character or shorter value, or null, logs as
        // is.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    /**
     * Truncates a payment hash for safe logging (first 8 chars + ...).
     */
    private String truncateHash(String hash) {
        // Same rule as truncatePubkey: over 16 characters keeps the first 8 plus "...", anything
        // else is returned unchanged.
        if (hash != null && hash.length() > 16) {
            return hash.substring(0, 8) + "...";
        }
        return hash;
    }

    /**
     * Generates a test payment hash by SHA-256 hashing the BOLT11 string.
     * This is used in dev mode when the BOLT11 doesn't contain a parseable payment hash.
     */
    private String generateTestPaymentHash(String bolt11) {
        // The result depends only on the invoice text, so the same dev-mode invoice always maps to
        // the same hash and is caught by the duplicate check.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, which become 64 hex characters, matching the
            // builder's capacity.
            byte[] hash = digest.digest(bolt11.getBytes());
            StringBuilder hex = new StringBuilder(64);
            for (byte b : hash) {
                // Masking with 0xff keeps negative bytes from sign-extending, so each byte prints
                // as exactly two lowercase hex digits, for example -1 as "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Fallback to a fixed hash if hashing fails
            return "0000000000000000000000000000000000000000000000000000000000000001";
        }
    }

    // ==================== Voucher finalization helpers ====================

    private static final Duration FINALIZATION_TIMEOUT = Duration.ofSeconds(10);
    /**
     * With a 10-second deadline, the loop makes at most about 20 status checks.
     */
    private static final Duration POLL_INTERVAL = Duration.ofMillis(500);

    /**
     * Waits for a PENDING voucher to be finalized.
     * Polls the voucher status until it is no longer PENDING or the timeout is reached.
     */
    private VoucherResponse waitForVoucherFinalization(String voucherId, String purchaseId) {
        // Blocks the calling thread for up to the timeout. Any exception it throws is caught by
        // confirmPurchase and turned into a FAILED reply.
        LOGGER.info("voucher_purchase_waiting_for_finalization purchase_id={} voucher_id={}", 
                purchaseId, voucherId);
        
        // The deadline is fixed once, so time spent in wallet calls counts against the same 10
        // seconds.
        Instant deadline = Instant.now().plus(FINALIZATION_TIMEOUT);
        int pollCount = 0;
        
        // The check happens after each sleep, so the first status read comes about 500 ms after
        // voucher creation.
        while (Instant.now().isBefore(deadline)) {
            pollCount++;
            
            // Sleep before polling
            try {
                Thread.sleep(POLL_INTERVAL.toMillis());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interrupt to an unchecked
                // exception, so code further up can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for voucher finalization", e);
            }
            
            // Check voucher status
            VoucherResponse current = walletPort.getVoucher(voucherId)
                    .orElseThrow(() -> new RuntimeException("Voucher disappeared: " + voucherId));
            
            // Any status other than PENDING ends the wait, including failure states. The caller
            // receives that voucher as is.
            if (!"PENDING".equals(current.status())) {
                LOGGER.info("voucher_purchase_finalized purchase_id={} voucher_id={} status={} poll_count={}",
                        purchaseId, voucherId, current.status(), pollCount);
                return current;
            }
            
            // At 500 ms per poll, every fourth poll is about 2 seconds of waiting.
            if (pollCount % 4 == 0) { // Log every 2 seconds
                LOGGER.debug("voucher_purchase_still_pending purchase_id={} voucher_id={} poll_count={}",
                        purchaseId, voucherId, pollCount);
            }
        }
        
        // Reached only when the voucher is still PENDING at the deadline. A missing voucher has
        // already thrown "Voucher disappeared" inside the loop.
        LOGGER.error("voucher_purchase_finalization_timeout purchase_id={} voucher_id={} timeout_seconds={}",
                purchaseId, voucherId, FINALIZATION_TIMEOUT.getSeconds());
        throw new RuntimeException("Voucher finalization timed out after " + 
                FINALIZATION_TIMEOUT.getSeconds() + " seconds");
    }
}
