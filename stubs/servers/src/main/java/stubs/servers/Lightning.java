// Stand-in for the Lightning network behind the mint, LNbits and phoenixd (stubs.servers): see the README's stubs section.
package stubs.servers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Refusal;
import stubs.servers.Servers.Reply;

/**
 * The invoices of this machine's stand-ins, paid at once in memory. An invoice is a bolt11
 * string on regtest ({@code lnbcrt<amount>1...}) with a timestamp, the payment hash ({@code p})
 * and the memo ({@code d}) and a valid bech32 checksum, but no node signature. Only invoices
 * made here can be paid. Every state change of mint or LNbits happens under this object's lock.
 */
final class Lightning {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

    /** One invoice. {@code onPaid} is the receiver's book-keeping; {@code refundTo} credits the payer back. */
    static final class Invoice {
        final String paymentHash;
        final String preimage;
        final String bolt11;
        final long msat;
        final String memo;
        final long expiresAt;
        private final Consumer<Invoice> onPaid;
        boolean paid;
        boolean cancelled;
        LongConsumer refundTo;

        private Invoice(long msat, String memo, long expirySeconds, Consumer<Invoice> onPaid) {
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            this.preimage = HEX.formatHex(secret);
            byte[] hash = sha256(secret);
            this.paymentHash = HEX.formatHex(hash);
            this.msat = msat;
            this.memo = memo;
            long now = System.currentTimeMillis() / 1000;
            this.expiresAt = now + expirySeconds;
            this.bolt11 = encode(msat, now, hash, memo);
            this.onPaid = onPaid;
        }

        boolean expired() {
            return System.currentTimeMillis() / 1000 > expiresAt;
        }
    }

    private final Map<String, Invoice> byHash = new ConcurrentHashMap<>();
    private final Map<String, Invoice> byBolt11 = new ConcurrentHashMap<>();

    Invoice create(long msat, String memo, long expirySeconds, Consumer<Invoice> onPaid) {
        if (msat <= 0) {
            throw new Refusal(400, null, "amount must be positive");
        }
        Invoice invoice = new Invoice(msat, memo, expirySeconds, onPaid);
        byHash.put(invoice.paymentHash, invoice);
        byBolt11.put(invoice.bolt11, invoice);
        return invoice;
    }

    /** The invoice of a bolt11 string made here; a refusal for any other. */
    Invoice find(String bolt11) {
        Invoice invoice = bolt11 == null ? null : byBolt11.get(bolt11.trim().toLowerCase().replaceFirst("^lightning:", ""));
        if (invoice == null) {
            throw new Refusal(400, null, "no route: the invoice is not one of this network's");
        }
        return invoice;
    }

    /** Pays an invoice at once; {@code refundTo} (nullable) takes the amount back on a refund. */
    synchronized void pay(Invoice invoice, LongConsumer refundTo) {
        if (invoice.paid) {
            throw new Refusal(400, 20006, "invoice already paid");
        }
        if (invoice.cancelled || invoice.expired()) {
            throw new Refusal(400, null, "invoice expired or cancelled");
        }
        invoice.paid = true;
        invoice.refundTo = refundTo;
        invoice.onPaid.accept(invoice);
    }

    /** Sends a paid invoice's amount back to its payer. */
    synchronized void refund(Invoice invoice) {
        if (invoice.refundTo != null) {
            invoice.refundTo.accept(invoice.msat);
        }
    }

    /** phoenixd's mock payment: {@code POST /mockpay?paymentHash=..[&amountSat=..]} pays that invoice from outside. */
    Reply phoenixd(Call call) {
        if (!call.is("POST", "/mockpay")) {
            throw Servers.notFound(call);
        }
        Invoice invoice = byHash.get(String.valueOf(call.param("paymentHash")).toLowerCase());
        if (invoice == null) {
            throw new Refusal(404, null, "unknown payment hash");
        }
        String amountSat = call.param("amountSat");
        if (amountSat != null && Long.parseLong(amountSat) * 1000 != invoice.msat) {
            throw new Refusal(400, null, "amountSat does not match the invoice's " + invoice.msat + " msat");
        }
        synchronized (this) {
            if (!invoice.paid) {
                pay(invoice, null);
            }
        }
        return Reply.ok(Map.of("paymentHash", invoice.paymentHash, "preimage", invoice.preimage, "paid", true));
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** bolt11: hrp with the amount (n = 100 msat, p = 0.1 msat), then 5-bit words and the checksum. */
    static String encode(long msat, long timestamp, byte[] paymentHash, String memo) {
        String hrp = "lnbcrt" + (msat % 100 == 0 ? msat / 100 + "n" : msat * 10 + "p");
        List<Integer> words = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            words.add((int) (timestamp >>> (5 * i)) & 31);
        }
        tag(words, 1, paymentHash);
        if (memo != null && !memo.isEmpty()) {
            byte[] text = memo.getBytes(StandardCharsets.UTF_8);
            tag(words, 13, Arrays.copyOf(text, Math.min(text.length, 500)));
        }
        int[] checksum = checksum(hrp, words);
        StringBuilder out = new StringBuilder(hrp).append('1');
        words.forEach(w -> out.append(CHARSET.charAt(w)));
        for (int w : checksum) {
            out.append(CHARSET.charAt(w));
        }
        return out.toString();
    }

    private static void tag(List<Integer> words, int type, byte[] data) {
        List<Integer> values = new ArrayList<>();
        int acc = 0;
        int bits = 0;
        for (byte b : data) {
            acc = (acc << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                values.add((acc >>> bits) & 31);
            }
        }
        if (bits > 0) {
            values.add((acc << (5 - bits)) & 31);
        }
        words.add(type);
        words.add(values.size() >>> 5);
        words.add(values.size() & 31);
        words.addAll(values);
    }

    private static int[] checksum(String hrp, List<Integer> words) {
        List<Integer> values = new ArrayList<>();
        hrp.chars().forEach(c -> values.add(c >> 5));
        values.add(0);
        hrp.chars().forEach(c -> values.add(c & 31));
        values.addAll(words);
        values.addAll(List.of(0, 0, 0, 0, 0, 0));
        int[] generator = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
        int chk = 1;
        for (int v : values) {
            int top = chk >>> 25;
            chk = ((chk & 0x1ffffff) << 5) ^ v;
            for (int i = 0; i < 5; i++) {
                if (((top >>> i) & 1) != 0) {
                    chk ^= generator[i];
                }
            }
        }
        chk ^= 1;
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (chk >>> (5 * (5 - i))) & 31;
        }
        return out;
    }
}
