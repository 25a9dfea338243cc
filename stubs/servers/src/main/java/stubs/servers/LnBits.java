// Stand-in for LNbits and its LNURL-pay lightning addresses (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Refusal;
import stubs.servers.Servers.Reply;

/**
 * LNbits' wallet API as LNbitsClient calls it: wallets with an admin and an invoice key and a
 * balance in memory ({@code lnbits.wallet.<name>=<admin key>,<invoice key>,<sats>}, more through
 * {@code POST /api/v1/account}), invoices created, checked, cancelled and paid (from the balance,
 * at once, to any invoice of {@link Lightning}), and the invoice's {@code webhook} called when it
 * is paid. Each wallet is also the lightning address {@code <name>@<host:port of lnurl>}, served
 * over TLS: {@code /.well-known/lnurlp/<name>} and its callback, which invoices that wallet.
 */
final class LnBits {

    private static final HttpClient WEBHOOKS = HttpClient.newHttpClient();
    private static final long MIN_SENDABLE = 1_000;
    private static final long MAX_SENDABLE = 100_000_000_000L;

    private static final class Wallet {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String name;
        final String adminKey;
        final String invoiceKey;
        long balanceMsat;

        Wallet(String name, String adminKey, String invoiceKey, long balanceMsat) {
            this.name = name;
            this.adminKey = adminKey;
            this.invoiceKey = invoiceKey;
            this.balanceMsat = balanceMsat;
        }
    }

    /** An incoming invoice or an outgoing payment of one wallet. */
    private record Payment(Wallet wallet, boolean out, Lightning.Invoice invoice) {
    }

    private final Lightning lightning;
    private final Map<String, Wallet> byKey = new HashMap<>();
    private final Map<String, Wallet> byName = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();

    LnBits(Lightning lightning, Properties settings) {
        this.lightning = lightning;
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("lnbits.wallet.")) {
                String[] wallet = settings.getProperty(name).split(",");
                add(new Wallet(name.substring("lnbits.wallet.".length()), wallet[0].trim(), wallet[1].trim(),
                        Long.parseLong(wallet[2].trim()) * 1000));
            }
        }
    }

    private Wallet add(Wallet wallet) {
        byKey.put(wallet.adminKey, wallet);
        byKey.put(wallet.invoiceKey, wallet);
        byName.put(wallet.name, wallet);
        return wallet;
    }

    Reply api(Call call) {
        synchronized (lightning) {
            if (call.is("POST", "/api/v1/account")) {
                String name = call.json().path("name").asText("wallet-" + (byName.size() + 1));
                if (byName.containsKey(name)) {
                    throw new Refusal(409, null, "a wallet named " + name + " exists");
                }
                Wallet wallet = add(new Wallet(name, UUID.randomUUID().toString().replace("-", ""),
                        UUID.randomUUID().toString().replace("-", ""), 0));
                return Reply.ok(Map.of("id", wallet.id, "name", wallet.name, "adminkey", wallet.adminKey,
                        "inkey", wallet.invoiceKey, "balance_msat", 0));
            }
            Wallet wallet = byKey.get(String.valueOf(call.header("X-Api-Key")));
            if (wallet == null) {
                throw new Refusal(401, null, "Invalid key");
            }
            if (call.is("GET", "/api/v1/wallet")) {
                return Reply.ok(Map.of("id", wallet.id, "name", wallet.name, "balance", wallet.balanceMsat));
            }
            if (call.is("POST", "/api/v1/payments")) {
                JsonNode body = call.json();
                // LNbits also reads a unit field and converts fiat amounts to sats; this stub
                // ignores it and always takes amount as sats, times 1000 for msat.
                return body.path("out").asBoolean() ? pay(wallet, call, body.path("bolt11").asText(null))
                        : new Reply(201, invoice(wallet, body.path("amount").asLong() * 1000, body.path("memo").asText(""),
                                body.path("expiry").asLong(3600), body.path("webhook").asText(null)));
            }
            Payment payment = payments.get(wallet.id + ":" + call.last());
            if (payment == null || !call.path().startsWith("/api/v1/payments/")) {
                throw payment == null && call.path().startsWith("/api/v1/payments/")
                        ? new Refusal(404, null, "Payment does not exist.") : Servers.notFound(call);
            }
            if (call.is("GET", "/api/v1/payments/*")) {
                Lightning.Invoice invoice = payment.invoice();
                boolean pending = !invoice.paid && !invoice.cancelled && !invoice.expired();
                ObjectNode status = Servers.JSON.createObjectNode().put("paid", invoice.paid).put("pending", pending)
                        .put("amount", invoice.msat).put("memo", invoice.memo)
                        .put("preimage", invoice.paid ? invoice.preimage : null);
                status.putObject("details").put("payment_hash", invoice.paymentHash).put("bolt11", invoice.bolt11)
                        .put("status", invoice.paid ? "success" : pending ? "pending" : "failed");
                return Reply.ok(status);
            }
            if (call.is("DELETE", "/api/v1/payments/*")) {
                if (payment.out() || payment.invoice().paid) {
                    throw new Refusal(400, null, "only an unpaid invoice can be deleted");
                }
                payment.invoice().cancelled = true;
                payments.remove(wallet.id + ":" + call.last());
                return Reply.ok(Map.of("deleted", true));
            }
            throw Servers.notFound(call);
        }
    }

    private Map<String, Object> invoice(Wallet wallet, long msat, String memo, long expiry, String webhook) {
        Lightning.Invoice invoice = lightning.create(msat, memo, expiry, paid -> {
            wallet.balanceMsat += paid.msat;
            if (webhook != null && !webhook.isBlank()) {
                ObjectNode event = Servers.JSON.createObjectNode().put("payment_hash", paid.paymentHash)
                        .put("checking_id", paid.paymentHash).put("amount", paid.msat).put("memo", paid.memo)
                        .put("bolt11", paid.bolt11).put("preimage", paid.preimage).put("paid", true)
                        .put("wallet_id", wallet.id);
                WEBHOOKS.sendAsync(HttpRequest.newBuilder(URI.create(webhook)).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(event.toString())).build(),
                        HttpResponse.BodyHandlers.discarding());
            }
        });
        payments.put(wallet.id + ":" + invoice.paymentHash, new Payment(wallet, false, invoice));
        return Map.of("payment_hash", invoice.paymentHash, "payment_request", invoice.bolt11,
                "checking_id", invoice.paymentHash);
    }

    private Reply pay(Wallet wallet, Call call, String bolt11) {
        if (!wallet.adminKey.equals(call.header("X-Api-Key"))) {
            throw new Refusal(401, null, "Paying needs the admin key");
        }
        Lightning.Invoice invoice = lightning.find(bolt11);
        if (wallet.balanceMsat < invoice.msat) {
            throw new Refusal(400, null, "Insufficient balance.");
        }
        // LNbits pays over the network with a fee reserve, and a payment can stay pending; this
        // stub settles at once, debits exactly the invoice amount and charges no fee.
        lightning.pay(invoice, refund -> wallet.balanceMsat += refund);
        wallet.balanceMsat -= invoice.msat;
        payments.put(wallet.id + ":" + invoice.paymentHash, new Payment(wallet, true, invoice));
        return new Reply(201, Map.of("payment_hash", invoice.paymentHash, "checking_id", invoice.paymentHash,
                "preimage", invoice.preimage));
    }

    /** LNURL-pay (LUD-06/16) for the wallets, served on the TLS port. */
    Reply lnurl(Call call) {
        synchronized (lightning) {
            if (!call.is("GET", "/.well-known/lnurlp/*") && !call.is("GET", "/lnurlp/*/callback")) {
                throw Servers.notFound(call);
            }
            String user = call.path().startsWith("/lnurlp/") ? call.segment(1) : call.last();
            Wallet wallet = byName.get(user);
            if (wallet == null) {
                return Reply.ok(Map.of("status", "ERROR", "reason", "no such user: " + user));
            }
            String metadata = Servers.JSON.createArrayNode()
                    .add(Servers.JSON.createArrayNode().add("text/plain").add("Pay to " + user))
                    .add(Servers.JSON.createArrayNode().add("text/identifier").add(user + "@" + call.host())).toString();
            if (call.path().startsWith("/.well-known/")) {
                return Reply.ok(Map.of("tag", "payRequest", "callback", "https://" + call.host() + "/lnurlp/" + user + "/callback",
                        "minSendable", MIN_SENDABLE, "maxSendable", MAX_SENDABLE, "metadata", metadata, "commentAllowed", 255));
            }
            long amount = call.param("amount") == null ? 0 : Long.parseLong(call.param("amount"));
            if (amount < MIN_SENDABLE || amount > MAX_SENDABLE) {
                return Reply.ok(Map.of("status", "ERROR", "reason", "amount out of range: " + amount));
            }
            String comment = call.param("comment");
            // LUD-06 wants the invoice to carry the SHA-256 of the metadata as its description
            // hash; this invoice carries the comment or "Pay to <user>" as a plain memo instead,
            // so no hash ties it to the metadata.
            Map<String, Object> invoice = invoice(wallet, amount, comment == null ? "Pay to " + user : comment, 600, null);
            return Reply.ok(Map.of("pr", invoice.get("payment_request"), "routes", java.util.List.of()));
        }
    }
}
