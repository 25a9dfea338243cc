// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherWellKnownSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.exception.PartialReceiptException;
import xyz.lanlevio.wallet.core.exception.ProofImportException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.trace.WalletTraceProducer;
import xyz.lanlevio.wallet.core.util.SecretLogRef;

/**
 * A self-custodial Cashu wallet: proofs in an H2 database, a mint reached through {@link MintApi},
 * BDHKE through {@link CryptoAdapter}. Proofs are {@code UNSPENT}, {@code RESERVED} (held by a
 * prepared send), {@code SPENT} (gone from the wallet) or {@code LOCKED} (a received voucher still
 * locked to another key: kept, but neither counted nor selected, as only that key's witness spends it).
 */
public class H2WalletService implements SendService, ReceiveService, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(H2WalletService.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HexFormat HEX = HexFormat.of();
    /** Incoming proofs are claimed at the mint in swaps of at most this many. */
    private static final int IMPORT_BATCH = 64;
    private static final int CHECK_BATCH = 100;
    private static final String COLUMNS =
            "id, mint_url, unit, amount, c_hex, secret, keyset_id, blinding_factor, dleq_e, dleq_s";

    private final MintApi mintApi;
    private final CryptoAdapter crypto;
    private final JdbcConnectionPool dataSource;
    private final ReentrantLock selection = new ReentrantLock();
    private final Map<String, Map<Long, byte[]>> keysById = new ConcurrentHashMap<>();

    private volatile WalletConfig config = new WalletConfig(null, "sat");
    private volatile WalletTraceProducer traceProducer = new WalletTraceProducer();
    private volatile VoucherResigner voucherResigner;
    private volatile WitnessSigner witnessSigner;

    public H2WalletService(MintApi mintApi, CryptoAdapter crypto, WalletDatabaseConfig database) {
        this.mintApi = mintApi;
        this.crypto = crypto;
        this.dataSource = JdbcConnectionPool.create(database.url(), database.user(), database.password());
    }

    /** Selects the mint and unit used when a call names none. */
    public void init(WalletConfig walletConfig) {
        this.config = walletConfig;
    }

    public void setTraceProducer(WalletTraceProducer traceProducer) {
        this.traceProducer = traceProducer == null ? new WalletTraceProducer() : traceProducer;
    }

    public void setVoucherResigner(VoucherResigner voucherResigner) {
        this.voucherResigner = voucherResigner;
    }

    public void setWitnessSigner(WitnessSigner witnessSigner) {
        this.witnessSigner = witnessSigner;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void close() {
        dataSource.dispose();
    }

    // ---- balance and listing

    public Balance balance() {
        Map<String, Long> totals = new LinkedHashMap<>();
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT unit, SUM(amount) FROM wallet_proof WHERE state = 'UNSPENT' GROUP BY unit ORDER BY unit")) {
            while (rs.next()) {
                totals.put(rs.getString(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("balance query failed: " + e.getMessage(), e);
        }
        return new Balance(totals);
    }

    public List<ProofRecord> listUnspentProofs(String unit, String mintUrl) {
        return proofs("SELECT " + COLUMNS + " FROM wallet_proof WHERE state = 'UNSPENT' AND unit = ? AND mint_url = ?"
                + " ORDER BY amount DESC, id", unit(unit), mint(mintUrl));
    }

    // ---- NUT-04 mint

    public List<ProofRecord> mintWithQuote(String quoteId, long amount, String unit, String mintUrl) {
        String mint = mint(mintUrl);
        if (!mintApi.mintQuotePaid(mint, unit(unit), quoteId)) {
            throw new IllegalStateException("Mint quote " + quoteId + " is not paid");
        }
        return mintQuote(quoteId, amount, unit(unit), mint);
    }

    /** Mints a quote without asking whether it is paid (voucher quotes). */
    public List<ProofRecord> mintWithQuoteSkipPaymentCheck(String quoteId, long amount, String unit, String mintUrl) {
        return mintQuote(quoteId, amount, unit(unit), mint(mintUrl));
    }

    private List<ProofRecord> mintQuote(String quoteId, long amount, String unit, String mint) {
        List<Output> outputs = randomOutputs(mint, unit, split(amount));
        JsonNode signatures = signaturesOrRestore(mint, outputs,
                () -> mintApi.mintProofs(mint, quoteId, outputsJson(outputs)));
        List<ProofRecord> minted = store(unblind(mint, unit, outputs, signatures), "UNSPENT", null);
        LOGGER.info("wallet_mint quote_id={} amount={} unit={} proofs={}", quoteId, amount, unit, minted.size());
        traceProducer.record("mint", quoteId, unit, amount, null);
        return minted;
    }

    // ---- NUT-03 receive

    @Override
    public ImportResult importProofs(ImportRequest request) {
        String mint = mint(request.mintUrl());
        String unit = unit(request.unit());
        List<NewProof> fresh = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int duplicates = 0;
        for (NewProof proof : request.proofs()) {
            String hash = sha256Hex(proof.secret());
            if (!seen.add(hash) || held(hash)) {
                duplicates++;
            } else {
                fresh.add(proof);
            }
        }
        List<ProofRecord> stored = new ArrayList<>();
        long received = 0;
        for (int from = 0; from < fresh.size(); from += IMPORT_BATCH) {
            List<NewProof> batch = fresh.subList(from, Math.min(fresh.size(), from + IMPORT_BATCH));
            try {
                String keysetId = activeKeyset(mint, unit);
                List<Output> outputs = new ArrayList<>();
                for (NewProof p : batch) {
                    outputs.add(output(keysetId, p.amount(), successorSecret(p.secret())));
                }
                ArrayNode inputs = inputsJson(batch.stream().map(p -> new ProofRecord(0, mint, unit, p.amount(),
                        p.cHex(), p.secret(), p.keysetId())).toList());
                JsonNode signatures = signaturesOrRestore(mint, outputs,
                        () -> mintApi.swapProofs(mint, inputs, outputsJson(outputs)));
                Map<Boolean, List<ProofRecord>> locked = unblind(mint, unit, outputs, signatures).stream()
                        .collect(Collectors.partitioningBy(p -> "P2PK_VOUCHER".equals(SecretLogRef.nut10Kind(p.secret()))));
                stored.addAll(store(locked.get(false), "UNSPENT", null));
                stored.addAll(store(locked.get(true), "LOCKED", null));
                received += batch.stream().mapToLong(NewProof::amount).sum();
            } catch (RuntimeException e) {
                String message = "Proof import failed: " + e.getMessage();
                if (from == 0) {
                    throw new ProofImportException(message, e);
                }
                boolean unknown = e instanceof MintApiException m && !m.isRefusal();
                List<NewProof> rest = fresh.subList(from + batch.size(), fresh.size());
                List<NewProof> retryable = new ArrayList<>(unknown ? List.of() : batch);
                retryable.addAll(rest);
                throw new PartialReceiptException(message, received, retryable, unknown ? batch : List.of(), e);
            }
        }
        LOGGER.info("wallet_import mint_url={} unit={} imported={} amount={} duplicates={}", mint, unit,
                fresh.size(), received, duplicates);
        return new ImportResult(fresh.size(), received, duplicates, stored);
    }

    /**
     * The secret that replaces a received one: a voucher stays a voucher (fresh nonce; a locked
     * voucher re-signed through the resigner), anything else becomes a random secret.
     */
    private String successorSecret(byte[] secret) {
        String kind = SecretLogRef.nut10Kind(secret);
        if ("VOUCHER".equals(kind)) {
            WellKnownSecret voucher = (WellKnownSecret) SecretUtil.toSecret(new String(secret, StandardCharsets.UTF_8));
            return new VoucherWellKnownSecret(voucher.getData()).toString();
        }
        if ("P2PK_VOUCHER".equals(kind)) {
            VoucherResigner resigner = voucherResigner;
            return withFreshNonce(new String(secret, StandardCharsets.UTF_8), resigner == null ? null : resigner::resign);
        }
        return randomSecret();
    }

    // ---- sending

    @Override
    public PreparedP2pkSend prepareP2pkSend(P2pkSendRequest request) {
        String mint = mint(request.mintUrl());
        String unit = unit(request.unit());
        String reservation = UUID.randomUUID().toString();
        List<ProofRecord> selected = reserve(request.amount(), unit, mint, reservation);
        long total = sum(selected);
        if (!request.exactAmount() || total == request.amount()) {
            return new Prepared(reservation, selected, List.of());
        }
        List<Output> outputs = randomOutputs(mint, unit, split(request.amount()));
        int sendCount = outputs.size();
        outputs.addAll(randomOutputs(mint, unit, split(total - request.amount())));
        List<ProofRecord> created = swapReserved(mint, unit, reservation, selected, outputs);
        List<ProofRecord> send = store(created.subList(0, sendCount), "RESERVED", reservation);
        List<ProofRecord> change = store(created.subList(sendCount, created.size()), "RESERVED", reservation + ":change");
        return new Prepared(reservation, send, change);
    }

    /** Proofs reserved for a send; change (when a swap made any) is held under its own reservation. */
    private final class Prepared implements PreparedP2pkSend {
        private final String reservation;
        private final List<ProofRecord> proofs;
        private final List<ProofRecord> change;

        Prepared(String reservation, List<ProofRecord> proofs, List<ProofRecord> change) {
            this.reservation = reservation;
            this.proofs = List.copyOf(proofs);
            this.change = List.copyOf(change);
        }

        @Override
        public List<ProofRecord> proofs() {
            return proofs;
        }

        @Override
        public List<ProofRecord> changeProofs() {
            return change;
        }

        @Override
        public long totalAmount() {
            return sum(proofs);
        }

        @Override
        public void commit(boolean keepChange) {
            setState(reservation, "RESERVED", "SPENT");
            setState(reservation + ":change", "RESERVED", keepChange ? "UNSPENT" : "SPENT");
        }

        @Override
        public void cancel() {
            setState(reservation, "RESERVED", "UNSPENT");
            setState(reservation + ":change", "RESERVED", "UNSPENT");
        }
    }

    @Override
    public SendLightningResult sendLightning(SendLightningRequest request) {
        String mint = mint(request.mintUrl());
        String unit = unit(request.unit());
        JsonNode quote = mintApi.quoteMelt(mint, unit, request.invoice());
        String quoteId = quote.path("quote").asText();
        long needed = quote.path("amount").asLong(request.amount()) + quote.path("fee_reserve").asLong(0);
        PreparedP2pkSend prepared = prepareP2pkSend(new P2pkSendRequest(needed, unit, mint, true));
        JsonNode result;
        try {
            result = mintApi.meltProofs(mint, quoteId, inputsJson(prepared.proofs()));
        } catch (MintApiException e) {
            if (e.isRefusal()) {
                prepared.cancel();
                return new SendLightningResult(false, e.getMessage());
            }
            // the mint may or may not have paid: the proofs stay reserved until reconciled
            return new SendLightningResult(false, "melt outcome unknown, proofs held: " + e.getMessage());
        }
        String state = result.path("state").asText(result.path("paid").asBoolean() ? "PAID" : "UNPAID");
        if ("PAID".equalsIgnoreCase(state)) {
            prepared.commit(true);
            traceProducer.record("melt", quoteId, unit, needed, null);
            return new SendLightningResult(true, "paid quote=" + quoteId
                    + (result.hasNonNull("payment_preimage") ? " preimage=" + result.get("payment_preimage").asText() : ""));
        }
        if ("PENDING".equalsIgnoreCase(state)) {
            return new SendLightningResult(false, "payment pending quote=" + quoteId);
        }
        prepared.cancel();
        return new SendLightningResult(false, "payment failed quote=" + quoteId + " state=" + state);
    }

    /** Pays the invoice, or with no invoice burns {@code amount} (swapped into outputs nobody keeps). */
    public SendLightningResult melt(MeltRequestContext context) {
        if (context.invoice() != null) {
            SendLightningResult result = sendLightning(new SendLightningRequest(context.amount(), context.unit(),
                    context.mintUrl(), context.invoice()));
            if (!result.isSuccess()) {
                throw new IllegalStateException("Melt failed: " + result.message());
            }
            return result;
        }
        String mint = mint(context.mintUrl());
        String unit = unit(context.unit());
        String reservation = UUID.randomUUID().toString();
        List<ProofRecord> selected = reserve(context.amount(), unit, mint, reservation);
        List<Output> outputs = randomOutputs(mint, unit, split(context.amount()));
        int burnt = outputs.size();
        outputs.addAll(randomOutputs(mint, unit, split(sum(selected) - context.amount())));
        List<ProofRecord> created = swapReserved(mint, unit, reservation, selected, outputs);
        store(created.subList(burnt, created.size()), "UNSPENT", null);
        LOGGER.info("wallet_burn amount={} unit={} mint_url={}", context.amount(), unit, mint);
        return new SendLightningResult(true, "burned " + context.amount() + " " + unit);
    }

    @Override
    public List<ProofRecord> swapWithCustomSecret(SwapWithCustomSecretRequest request) {
        String mint = mint(request.mintUrl());
        String unit = unit(request.unit());
        String keysetId = activeKeyset(mint, unit);
        List<Output> outputs = new ArrayList<>();
        for (ProofRecord input : request.proofs()) {
            String secret = request.locked()
                    ? withFreshNonce(new String(request.customSecret(), StandardCharsets.UTF_8), request.resigner())
                    : new VoucherWellKnownSecret(request.customSecret()).toString();
            outputs.add(output(keysetId, input.amount(), secret));
        }
        return swap(mint, unit, request.proofs(), outputs);
    }

    // ---- NUT-07 reconcile

    /** Retires the unspent proofs the mint reports spent; returns how many. */
    public int reconcileSpentProofs(String unit, String mintUrl) {
        String mint = mint(mintUrl);
        List<ProofRecord> unspent = listUnspentProofs(unit, mint);
        int retired = 0;
        for (int from = 0; from < unspent.size(); from += CHECK_BATCH) {
            Map<String, ProofRecord> byY = new LinkedHashMap<>();
            for (ProofRecord p : unspent.subList(from, Math.min(unspent.size(), from + CHECK_BATCH))) {
                byY.put(SecretUtil.toYFromString(p.secretString()), p);
            }
            PostCheckStateResponse states = mintApi.check(mint, new PostCheckStateRequest(
                    byY.keySet().stream().map(HashToCurveSecret::fromString).toList()));
            for (PostCheckStateResponse.ResponseState state : states.getStates() == null
                    ? List.<PostCheckStateResponse.ResponseState>of() : states.getStates()) {
                ProofRecord p = state.getHashToCurveSecret() == null ? null
                        : byY.get(state.getHashToCurveSecret().toString());
                if (p != null && "SPENT".equalsIgnoreCase(state.getState())) {
                    retired += update("UPDATE wallet_proof SET state = 'SPENT' WHERE id = ? AND state = 'UNSPENT'", p.id());
                }
            }
        }
        LOGGER.info("wallet_reconcile unit={} mint_url={} checked={} retired={}", unit, mint, unspent.size(), retired);
        return retired;
    }

    // ---- selection

    private List<ProofRecord> reserve(long amount, String unit, String mint, String reservation) {
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
        selection.lock();
        try {
            List<ProofRecord> available = listUnspentProofs(unit, mint);
            long balance = sum(available);
            if (balance < amount) {
                throw new IllegalStateException("Insufficient balance: requested " + amount + " " + unit
                        + ", available " + balance + " at " + mint);
            }
            List<ProofRecord> chosen = new ArrayList<>();
            List<ProofRecord> rest = new ArrayList<>();
            long total = 0;
            for (ProofRecord p : available) {          // largest first, while they fit
                if (total + p.amount() <= amount) {
                    chosen.add(p);
                    total += p.amount();
                } else {
                    rest.add(0, p);                    // kept smallest first
                }
            }
            for (int i = 0; total < amount; i++) {
                chosen.add(rest.get(i));
                total += rest.get(i).amount();
            }
            for (ProofRecord p : chosen) {
                update("UPDATE wallet_proof SET state = 'RESERVED', reservation = ? WHERE id = ?", reservation, p.id());
            }
            return chosen;
        } finally {
            selection.unlock();
        }
    }

    // ---- outputs, swaps and unblinding

    private record Output(int amount, String keysetId, String secret, byte[] blinded, byte[] r) {
    }

    private List<Output> randomOutputs(String mint, String unit, List<Integer> amounts) {
        String keysetId = activeKeyset(mint, unit);
        List<Output> outputs = new ArrayList<>();
        for (int amount : amounts) {
            outputs.add(output(keysetId, amount, randomSecret()));
        }
        return outputs;
    }

    private Output output(String keysetId, int amount, String secret) {
        byte[][] blinded = crypto.blindMessage(secret.getBytes(StandardCharsets.UTF_8));
        return new Output(amount, keysetId, secret, blinded[0], blinded[1]);
    }

    private List<ProofRecord> swap(String mint, String unit, List<ProofRecord> inputs, List<Output> outputs) {
        ArrayNode in = inputsJson(inputs);
        return unblind(mint, unit, outputs, signaturesOrRestore(mint, outputs,
                () -> mintApi.swapProofs(mint, in, outputsJson(outputs))));
    }

    /** Swaps the proofs of a reservation: spent once swapped, unspent again when the swap fails. */
    private List<ProofRecord> swapReserved(String mint, String unit, String reservation, List<ProofRecord> inputs,
                                           List<Output> outputs) {
        List<ProofRecord> created;
        try {
            created = swap(mint, unit, inputs, outputs);
        } catch (RuntimeException e) {
            setState(reservation, "RESERVED", "UNSPENT");
            throw e;
        }
        setState(reservation, "RESERVED", "SPENT");
        return created;
    }

    /** The call's signatures; when its outcome is unknown, those NUT-09 restore finds for every output. */
    private JsonNode signaturesOrRestore(String mint, List<Output> outputs, Supplier<JsonNode> call) {
        try {
            return call.get().path("signatures");
        } catch (MintApiException e) {
            if (e.isRefusal()) {
                throw e;
            }
            Map<String, JsonNode> restored = new HashMap<>();
            try {
                JsonNode answer = mintApi.restore(mint, outputsJson(outputs));
                JsonNode sigs = answer.has("signatures") ? answer.path("signatures") : answer.path("promises");
                for (int i = 0; i < answer.path("outputs").size(); i++) {
                    restored.put(answer.path("outputs").get(i).path("B_").asText(), sigs.get(i));
                }
            } catch (RuntimeException restoreFailed) {
                e.addSuppressed(restoreFailed);
                throw e;
            }
            ArrayNode ordered = JSON.createArrayNode();
            for (Output o : outputs) {
                JsonNode sig = restored.get(HEX.formatHex(o.blinded()));
                if (sig == null) {
                    throw e;
                }
                ordered.add(sig);
            }
            LOGGER.warn("wallet_restore recovered={} after={}", outputs.size(), e.getMessage());
            return ordered;
        }
    }

    private List<ProofRecord> unblind(String mint, String unit, List<Output> outputs, JsonNode signatures) {
        if (signatures.size() != outputs.size()) {
            throw new IllegalStateException("mint returned " + signatures.size() + " signatures for "
                    + outputs.size() + " outputs");
        }
        List<ProofRecord> proofs = new ArrayList<>();
        for (int i = 0; i < outputs.size(); i++) {
            Output o = outputs.get(i);
            JsonNode sig = signatures.get(i);
            String keysetId = sig.path("id").asText(o.keysetId());
            byte[] c = crypto.unblindSignature(HEX.parseHex(sig.path("C_").asText()), o.r(),
                    mintKey(mint, keysetId, o.amount()));
            JsonNode dleq = sig.path("dleq");
            proofs.add(new ProofRecord(0, mint, unit, o.amount(), HEX.formatHex(c),
                    o.secret().getBytes(StandardCharsets.UTF_8), keysetId, HEX.formatHex(o.r()),
                    dleq.hasNonNull("e") ? dleq.get("e").asText() : null,
                    dleq.hasNonNull("s") ? dleq.get("s").asText() : null));
        }
        return proofs;
    }

    private static ArrayNode outputsJson(List<Output> outputs) {
        ArrayNode array = JSON.createArrayNode();
        for (Output o : outputs) {
            array.addObject().put("amount", o.amount()).put("id", o.keysetId()).put("B_", HEX.formatHex(o.blinded()));
        }
        return array;
    }

    /** Proofs as NUT-00 JSON; a NUT-10 input gets the witness its signer supplies. */
    private ArrayNode inputsJson(List<ProofRecord> proofs) {
        ArrayNode array = JSON.createArrayNode();
        for (ProofRecord p : proofs) {
            String secret = p.secretString();
            ObjectNode proof = array.addObject().put("amount", p.amount()).put("id", p.keysetId())
                    .put("secret", secret).put("C", p.cHex());
            WitnessSigner signer = witnessSigner;
            Witness witness = signer != null && secret.startsWith("[") ? signer.signFor(secret) : null;
            if (witness != null) {
                proof.put("witness", witness.toString());
            }
        }
        return array;
    }

    /** The NUT-10 secret with a fresh nonce (one secret per output), then passed through the resigner. */
    private static String withFreshNonce(String nut10Json, UnaryOperator<String> resigner) {
        Secret parsed = SecretUtil.toSecret(nut10Json);
        if (!(parsed instanceof WellKnownSecret secret)) {
            throw new IllegalArgumentException("not a NUT-10 secret");
        }
        secret.setNonce(randomHex());
        String fresh = secret.toString();
        return resigner == null ? fresh : resigner.apply(fresh);
    }

    private String activeKeyset(String mint, String unit) {
        return mintApi.activeKeysets(mint).getActiveKeySets().stream()
                .filter(k -> k.isActive() && unit.equalsIgnoreCase(k.getUnit()))
                .map(ActiveKeySet::getId)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("mint " + mint + " has no active keyset for unit " + unit));
    }

    private byte[] mintKey(String mint, String keysetId, long amount) {
        Map<Long, byte[]> keys = keysById.computeIfAbsent(mint + "#" + keysetId, k -> {
            KeySet keyset = mintApi.keyset(mint, keysetId).getKeySets().stream()
                    .filter(s -> keysetId.equalsIgnoreCase(s.getId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("mint " + mint + " does not know keyset " + keysetId));
            Map<Long, byte[]> byAmount = new HashMap<>();
            keyset.getKeys().getValues().forEach((a, key) -> byAmount.put(a.longValue(), key.toBytes()));
            return byAmount;
        });
        byte[] key = keys.get(amount);
        if (key == null) {
            throw new IllegalStateException("keyset " + keysetId + " has no key for amount " + amount);
        }
        return key;
    }

    /** The binary decomposition of an amount (the mint's power-of-two denominations). */
    static List<Integer> split(long amount) {
        List<Integer> parts = new ArrayList<>();
        for (int bit = 0; bit < 62; bit++) {
            if ((amount & (1L << bit)) != 0) {
                parts.add(Math.toIntExact(1L << bit));
            }
        }
        return parts;
    }

    private static String randomSecret() {
        return randomHex();
    }

    private static String randomHex() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HEX.formatHex(bytes);
    }

    // ---- storage

    private String mint(String mintUrl) {
        String url = mintUrl != null && !mintUrl.isBlank() ? mintUrl : config.mintUrl();
        if (url == null) {
            throw new IllegalStateException("no mint URL: call init(WalletConfig) or name the mint");
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String unit(String unit) {
        return unit != null && !unit.isBlank() ? unit : config.unit() != null ? config.unit() : "sat";
    }

    private static long sum(List<ProofRecord> proofs) {
        return proofs.stream().mapToLong(ProofRecord::amount).sum();
    }

    private boolean held(String secretHash) {
        return !proofs("SELECT " + COLUMNS + " FROM wallet_proof WHERE secret_hash = ? AND state <> 'SPENT'",
                secretHash).isEmpty();
    }

    private List<ProofRecord> store(List<ProofRecord> proofs, String state, String reservation) {
        List<ProofRecord> stored = new ArrayList<>();
        String sql = "INSERT INTO wallet_proof (mint_url, unit, amount, c_hex, secret, secret_hash, keyset_id,"
                + " blinding_factor, dleq_e, dleq_s, state, reservation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            c.setAutoCommit(false);
            for (ProofRecord p : proofs) {
                Object[] values = {p.mintUrl(), p.unit(), p.amount(), p.cHex(), p.secret(), sha256Hex(p.secret()),
                        p.keysetId(), p.blindingFactor(), p.dleqE(), p.dleqS(), state, reservation};
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    stored.add(new ProofRecord(keys.getLong(1), p.mintUrl(), p.unit(), p.amount(), p.cHex(),
                            p.secret(), p.keysetId(), p.blindingFactor(), p.dleqE(), p.dleqS()));
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("storing proofs failed: " + e.getMessage(), e);
        }
        return stored;
    }

    private void setState(String reservation, String from, String to) {
        update("UPDATE wallet_proof SET state = ?, reservation = CASE WHEN ? = 'RESERVED' THEN reservation END"
                + " WHERE reservation = ? AND state = ?", to, to, reservation, from);
    }

    private int update(String sql, Object... params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("wallet update failed: " + e.getMessage(), e);
        }
    }

    private List<ProofRecord> proofs(String sql, Object... params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<ProofRecord> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new ProofRecord(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getInt(4),
                            rs.getString(5), rs.getBytes(6), rs.getString(7), rs.getString(8), rs.getString(9),
                            rs.getString(10)));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("wallet query failed: " + e.getMessage(), e);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
