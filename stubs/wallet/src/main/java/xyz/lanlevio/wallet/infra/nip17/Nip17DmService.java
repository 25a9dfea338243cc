// Stand-in for the wallet library (xyz.lanlevio.wallet.infra.nip17): see the README's stubs section.
package xyz.lanlevio.wallet.infra.nip17;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

import nostr.crypto.schnorr.Schnorr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrEventVerifier;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;
import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendResult;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.GatewayDmAdapter;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;

/**
 * NIP-17 private direct messages: the message is a kind-14 rumor (unsigned), sealed in a kind-13 event signed
 * by the sender, gift-wrapped (NIP-59) in a kind-1059 event signed by a one-time key and tagged with the
 * recipient; both layers are NIP-44 encrypted. Seal and wrap timestamps are moved up to two days back.
 */
public class Nip17DmService implements DmService {

    public static final int KIND_RUMOR = 14;
    public static final int KIND_SEAL = 13;
    public static final int KIND_GIFT_WRAP = 1059;

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip17DmService.class);
    private static final Duration QUERY_TIMEOUT = Duration.ofSeconds(10);
    private static final long TWO_DAYS_SECONDS = 2 * 24 * 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final GatewayDmAdapter gateway;
    private final DmCrypto44 crypto;
    private final NostrEventVerifier verifier = new NostrEventVerifier();
    private volatile String pubkeyHex;
    private volatile String privkeyHex;

    public Nip17DmService(GatewayDmAdapter gateway, DmCrypto44 crypto) {
        this.gateway = gateway;
        this.crypto = crypto;
    }

    public void setIdentity(String pubkeyHex, String privkeyHex) {
        this.pubkeyHex = pubkeyHex;
        this.privkeyHex = privkeyHex;
    }

    @Override
    public DmSendResult send(DmSendRequest request) {
        String recipient = request.recipientPubkeyHex();
        List<List<String>> tags = new ArrayList<>();
        tags.add(List.of("p", recipient));
        if (request.tags() != null) {
            tags.addAll(request.tags());
        }
        NostrEvent rumor = NostrEvent.unsigned(pubkeyHex, KIND_RUMOR, request.content(), request.createdAt(), tags);
        NostrEvent seal = NostrEvent.sign(privkeyHex, KIND_SEAL, crypto.encrypt(rumor.toJson(), privkeyHex, recipient),
                randomPast(), List.of());
        String wrapKey = HexFormat.of().formatHex(Schnorr.generatePrivateKey());
        NostrEvent wrap = NostrEvent.sign(wrapKey, KIND_GIFT_WRAP, crypto.encrypt(seal.toJson(), wrapKey, recipient),
                randomPast(), List.of(List.of("p", recipient)));
        List<String> acked = gateway.publish(wrap, request.relayUrls());
        LOGGER.debug("nip17_dm_sent event_id={} relays_acked={}", wrap.id(), acked.size());
        return new DmSendResult(wrap.id(), acked, wrap);
    }

    @Override
    public List<DmMessage> list(DmQuery query) {
        List<NostrEvent> wraps = gateway.query(NostrFilterBuilder.newBuilder()
                .kinds(KIND_GIFT_WRAP)
                .tag("#p", pubkeyHex)
                .limit(query.limit())
                .build(), QUERY_TIMEOUT);
        List<DmMessage> messages = new ArrayList<>();
        for (NostrEvent wrap : wraps) {
            try {
                messages.add(unwrap(wrap));
            } catch (RuntimeException e) {
                LOGGER.debug("nip17_dm_unreadable event_id={} error={}", wrap.id(), e.getMessage());
            }
        }
        messages.sort(Comparator.comparing(DmMessage::createdAt).reversed());
        return messages.size() > query.limit() ? List.copyOf(messages.subList(0, query.limit())) : messages;
    }

    /** Opens a gift wrap addressed to this identity; throws when it is not a valid NIP-17 message to us. */
    private DmMessage unwrap(NostrEvent wrap) {
        NostrEvent seal = NostrEvent.fromJson(crypto.decrypt(wrap.content(), privkeyHex, wrap.pubkey()));
        NostrEventVerifier.VerificationResult check = verifier.verify(seal, seal.sig());
        if (seal.kind() != KIND_SEAL || !check.isValid()) {
            throw new IllegalArgumentException("invalid seal: " + check.getFailureReason());
        }
        NostrEvent rumor = NostrEvent.fromJson(crypto.decrypt(seal.content(), privkeyHex, seal.pubkey()));
        if (rumor.kind() != KIND_RUMOR || !seal.pubkey().equals(rumor.pubkey())) {
            throw new IllegalArgumentException("rumor is not a kind-14 message by the seal's author");
        }
        return new DmMessage(wrap.id(), seal.pubkey(), pubkeyHex, rumor.content(), rumor.createdAt(), rumor.tags());
    }

    private static Instant randomPast() {
        return Instant.now().minusSeconds((long) (RANDOM.nextDouble() * TWO_DAYS_SECONDS));
    }
}
