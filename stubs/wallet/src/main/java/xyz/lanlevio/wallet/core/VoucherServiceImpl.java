// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * Vouchers on top of the wallet. Issuing takes backing sats from the balance and swaps them into
 * proofs whose secrets carry the signed voucher (NUT-10 {@code VOUCHER}). Vouchers are stored
 * with their token encrypted at rest, backed up through {@link VoucherBackupService}, and, with a
 * {@link NostrGatewayService}, published to the ledger (kind 30078, {@code d=voucher:<id>}).
 */
public class VoucherServiceImpl implements VoucherService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherServiceImpl.class);
    static final int LEDGER_KIND = 30078;
    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

    private final WalletStorage storage;
    private final EncryptionService encryption;
    private final VoucherBackupService backup;
    private final IdentityKeyService identityKeyService;
    private final NostrGatewayService ledger;
    private final H2WalletService wallet;
    private final TokenCodec tokenCodec;
    private volatile WalletConfig config;

    public VoucherServiceImpl(WalletStorage storage, EncryptionService encryption, VoucherBackupService backup,
                              IdentityKeyService identityKeyService, NostrGatewayService ledger,
                              H2WalletService wallet, TokenCodec tokenCodec) {
        this.storage = storage;
        this.encryption = encryption;
        this.backup = backup;
        this.identityKeyService = identityKeyService;
        this.ledger = ledger;
        this.wallet = wallet;
        this.tokenCodec = tokenCodec;
    }

    public void init(WalletConfig walletConfig) {
        this.config = walletConfig;
    }

    @Override
    public Optional<StoredVoucher> getVoucher(String voucherId) {
        return storage.findVoucher(voucherId).map(this::opened);
    }

    @Override
    public List<StoredVoucher> listVouchers() {
        initialised();
        return storage.listVouchers().stream().map(this::opened).toList();
    }

    @Override
    public IssueVoucherResult issueAndBackup(IssueVoucherRequest request) {
        WalletConfig cfg = initialised();
        String mintUrl = request.mintUrl() != null && !request.mintUrl().isBlank() ? request.mintUrl() : cfg.mintUrl();
        long tokenAmount = request.faceValue();
        IdentityKey issuer = identityKeyService.loadOrCreate();
        String issuerId = request.issuerId() != null ? request.issuerId() : issuer.publicKeyHex();
        BackingStrategy strategy = request.backingStrategy() != null ? request.backingStrategy() : BackingStrategy.PROPORTIONAL;
        Instant issuedAt = Instant.now();
        Long expiresAt = request.expiresInDays() != null && request.expiresInDays() > 0
                ? issuedAt.plus(Duration.ofDays(request.expiresInDays())).getEpochSecond() : null;
        int faceDecimals = request.faceDecimals() != null ? request.faceDecimals() : 0;
        String voucherId = UUID.randomUUID().toString();

        SignedVoucher signed = VoucherSignatureService.createSigned(VoucherSecret.builder()
                        .voucherId(UUID.fromString(voucherId)).issuerId(issuerId).unit(request.unit())
                        .faceValue(request.faceValue()).expiresAt(expiresAt).memo(request.memo())
                        .backingStrategy(strategy.name()).issuanceRatio(1.0).faceDecimals(faceDecimals)
                        .merchantMetadata(json(request.merchantMetadata())).build(),
                HexFormat.of().formatHex(issuer.privateKeyEncoded()), issuer.publicKeyHex());

        SendService.PreparedP2pkSend prepared = wallet.prepareP2pkSend(
                new SendService.P2pkSendRequest(tokenAmount, "sat", mintUrl, true));
        List<ProofRecord> voucherProofs;
        try {
            voucherProofs = wallet.swapWithCustomSecret(new SendService.SwapWithCustomSecretRequest(
                    prepared.proofs(), cbor(signed), mintUrl, "sat"));
        } catch (RuntimeException e) {
            prepared.cancel();
            throw e;
        }
        prepared.commit();

        String stampUrl = sameMint(mintUrl, cfg.mintUrl()) && cfg.publicMintUrl() != null ? cfg.publicMintUrl() : mintUrl;
        String token = tokenCodec.encode(new TokenEnvelope(stampUrl, "sat", voucherProofs.stream()
                .map(p -> new TokenEnvelope.TokenProof(p.amount(), p.cHex(), p.secret(), p.keysetId(),
                        p.dleqE() != null && p.dleqS() != null
                                ? new TokenEnvelope.DLEQData(p.dleqE(), p.dleqS(), p.blindingFactor()) : null))
                .toList()));
        StoredVoucher voucher = new StoredVoucher(voucherId, issuerId, request.unit(), request.faceValue(), faceDecimals,
                expiresAt, request.memo(), strategy, 1.0, request.merchantMetadata(),
                HexFormat.of().formatHex(signed.getIssuerSignature()), issuer.publicKeyHex(), issuedAt, "issued",
                token, tokenAmount, null, null, null);
        store(voucher);
        LOGGER.info("voucher_issued voucher_id={} face_value={} unit={} token_amount={}", voucherId,
                request.faceValue(), request.unit(), tokenAmount);
        backUp();
        publishToLedger(voucher);
        return new IssueVoucherResult(voucher, token);
    }

    @Override
    public StoredVoucher importVoucher(StoredVoucher voucher, boolean overwrite) {
        Optional<StoredVoucher> existing = storage.findVoucher(voucher.voucherId());
        if (existing.isPresent() && !overwrite) {
            return opened(existing.get());
        }
        store(voucher);
        backUp();
        publishToLedger(voucher);
        return voucher;
    }

    @Override
    public void publishRedeemedFromLedger(String voucherId) {
        transition(voucherId, "redeemed");
    }

    @Override
    public void publishRedeemedFromFields(String voucherId, String issuerPubkeyHex, long faceValue, String faceUnit,
                                          Integer faceDecimals) {
        Optional<StoredVoucher> known = storage.findVoucher(voucherId);
        if (known.isPresent()) {
            transition(voucherId, "redeemed");
            return;
        }
        publishToLedger(new StoredVoucher(voucherId, issuerPubkeyHex, faceUnit, faceValue, faceDecimals, null, null,
                null, null, null, null, issuerPubkeyHex, null, "redeemed", null, null, null, null, null));
    }

    private void transition(String voucherId, String status) {
        StoredVoucher voucher = storage.findVoucher(voucherId)
                .orElseThrow(() -> new IllegalArgumentException("Voucher not found: " + voucherId))
                .withStatus(status);
        storage.saveVoucher(voucher);
        publishToLedger(voucher);
        LOGGER.info("voucher_status voucher_id={} status={}", voucherId, status);
    }

    private WalletConfig initialised() {
        WalletConfig cfg = config;
        if (cfg == null) {
            throw new IllegalStateException("VoucherService not initialised: call init(WalletConfig) first");
        }
        return cfg;
    }

    /** Stores the voucher with its token (bearer value) encrypted at rest. */
    private void store(StoredVoucher voucher) {
        storage.saveVoucher(voucher.withToken(encryption.encrypt(voucher.token())));
    }

    private StoredVoucher opened(StoredVoucher stored) {
        return stored.withToken(encryption.decrypt(stored.token()));
    }

    /** Best effort: all vouchers, encrypted to the identity itself, published as one backup. */
    private void backUp() {
        try {
            IdentityKey self = identityKeyService.loadOrCreate();
            String json = backup.serializeVouchers(storage.listVouchers().stream().map(this::opened).toList());
            String payload = backup.encryptBackup(json, HexFormat.of().formatHex(self.privateKeyEncoded()),
                    self.publicKeyHex());
            backup.publishBackup(payload, self.publicKeyHex());
        } catch (Exception e) {
            LOGGER.warn("voucher_backup_failed error={}", e.getMessage());
        }
    }

    /** Best effort: the voucher's state (without its token) as a NIP-78 event. */
    private void publishToLedger(StoredVoucher voucher) {
        if (ledger == null) {
            return;
        }
        try {
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("voucher", H2WalletStorageAdapter.JSON.convertValue(voucher.withToken(null), Map.class));
            content.put("status", voucher.status());
            String json = H2WalletStorageAdapter.JSON.writeValueAsString(content);
            List<String> acked = ledger.publish(ledger.sign(LEDGER_KIND, json, List.of(
                    List.of("d", "voucher:" + voucher.voucherId()), List.of("status", voucher.status()))));
            LOGGER.info("voucher_ledger_published voucher_id={} status={} relays={}", voucher.voucherId(),
                    voucher.status(), acked.size());
        } catch (Exception e) {
            LOGGER.warn("voucher_ledger_publish_failed voucher_id={} error={}", voucher.voucherId(), e.getMessage());
        }
    }

    /** The signed voucher as the CBOR map the project's voucher codecs read. */
    private static byte[] cbor(SignedVoucher voucher) {
        VoucherSecret s = voucher.getSecret();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("voucherId", s.getVoucherId().toString());
        payload.put("issuerId", s.getIssuerId());
        payload.put("unit", s.getUnit());
        payload.put("faceValue", s.getFaceValue());
        payload.put("expiresAt", s.getExpiresAt());
        payload.put("memo", s.getMemo());
        payload.put("backingStrategy", s.getBackingStrategy());
        payload.put("issuanceRatio", s.getIssuanceRatio());
        payload.put("faceDecimals", s.getFaceDecimals());
        payload.put("merchantMetadata", s.getMerchantMetadata());
        if (s.getIssuanceWarrant() != null) {
            payload.put("issuanceWarrant", s.getIssuanceWarrant());
        }
        payload.put("nonce", s.getNonce());
        payload.put("issuerSignature", HexFormat.of().formatHex(voucher.getIssuerSignature()));
        payload.put("issuerPublicKey", voucher.getIssuerPublicKey());
        try {
            return CBOR.writeValueAsBytes(payload);
        } catch (IOException e) {
            throw new IllegalStateException("voucher encoding failed", e);
        }
    }

    private static String json(Map<String, Object> map) {
        try {
            return map == null || map.isEmpty() ? null : H2WalletStorageAdapter.JSON.writeValueAsString(map);
        } catch (IOException e) {
            throw new IllegalArgumentException("merchant metadata is not serialisable", e);
        }
    }

    private static boolean sameMint(String a, String b) {
        return a != null && b != null && strip(a).equals(strip(b));
    }

    private static String strip(String url) {
        String t = url.trim();
        return t.endsWith("/") ? t.substring(0, t.length() - 1) : t;
    }
}
