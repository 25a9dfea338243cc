/*
 * Reads and publishes a user's kind-10002 relay list. Reading asks the Nostr query port for the
 * newest event from the pubkey, parses its tags into read and write relays, and also returns the
 * gateway's configured relays. Publishing checks the path pubkey, validates the client-signed
 * event, publishes it through the profile port and waits for completion, then stores it through
 * the query port. Because publishing runs first and its failure propagates, a rejected event is
 * never stored.
 */
package xyz.lanlevio.gateway.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

import xyz.lanlevio.commons.nostr.relay.RelayListEventValidator;
import xyz.lanlevio.commons.nostr.relay.RelayListMetadata;
import xyz.lanlevio.commons.nostr.relay.RelayListParser;
import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.profile.RelayListDto;
import xyz.lanlevio.gateway.api.dto.profile.RelayListResponse;
import xyz.lanlevio.gateway.api.dto.profile.RelayListUpdateRequest;
import xyz.lanlevio.gateway.api.dto.profile.SignedEventRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.core.config.GatewayRelayProperties;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.domain.Tag;

@Service
public class RelayListService {

    private final ProfilePort profilePort;
    private final NostrQueryPort nostrQueryPort;
    private final GatewayRelayProperties relayProperties;
    private final RelayListParser relayListParser;
    private final RelayListEventValidator relayListEventValidator;
    private final ObjectMapper objectMapper;

    public RelayListService(ProfilePort profilePort,
                            NostrQueryPort nostrQueryPort,
                            GatewayRelayProperties relayProperties,
                            ObjectMapper objectMapper) {
        this.profilePort = Objects.requireNonNull(profilePort, "profilePort");
        this.nostrQueryPort = Objects.requireNonNull(nostrQueryPort, "nostrQueryPort");
        this.relayProperties = Objects.requireNonNull(relayProperties, "relayProperties");
        // The parser and validator are created here rather than injected, so every instance uses
        // its own stateless copies.
        this.relayListParser = new RelayListParser();
        this.relayListEventValidator = new RelayListEventValidator();
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }

    public RelayListResponse getRelayList(String pubkey) {
        NostrEventDto event = findLatestRelayListEvent(pubkey);
        if (event == null) {
            // With no event found, the relay list, event id and timestamp are null, but the
            // configured gateway relays are still returned.
            return new RelayListResponse(pubkey, null, relayProperties.getRelays(), null, null);
        }
        RelayListMetadata relayList = relayListParser.parse(event.tags());
        // An event whose tags yield no relays gives a null list while still reporting that event's
        // id and creation time.
        RelayListDto relayListDto = relayList.isEmpty()
                ? null
                : new RelayListDto(relayList.read(), relayList.write());
        return new RelayListResponse(
                pubkey,
                relayListDto,
                relayProperties.getRelays(),
                event.id(),
                event.createdAt()
        );
    }

    public RelayListResponse publishRelayList(String authenticatedPubkey,
                                              String pathPubkey,
                                              RelayListUpdateRequest request) {
        SignedEventRequest signedEvent = request.relayListSignedEvent();
        // This check runs before validation, so a mismatch is rejected without invoking the
        // validator.
        if (!pathPubkey.equals(signedEvent.pubkey())) {
            throw new IllegalArgumentException("Event pubkey must match path pubkey");
        }
        // The optional structured relay list is converted to a Jackson tree for the validator, or
        // passed as null when the request omits it.
        relayListEventValidator.validate(
                authenticatedPubkey,
                signedEvent.id(),
                signedEvent.pubkey(),
                signedEvent.createdAt(),
                signedEvent.kind(),
                signedEvent.tags(),
                signedEvent.content(),
                signedEvent.sig(),
                request.relayList() == null ? null : objectMapper.valueToTree(request.relayList())
        );
        NostrEvent signedDomainEvent = toSignedEvent(signedEvent);
        // join blocks until publishing completes; a failed future throws here, so storeEvent below
        // is skipped.
        profilePort.publishSignedEvent(signedDomainEvent).join();
        storeEvent(signedEvent);
        // The response is built from the submitted tags instead of querying again, so it reflects
        // this event immediately.
        RelayListMetadata relayList = relayListParser.parse(signedEvent.tags());
        return new RelayListResponse(
                pathPubkey,
                relayList.isEmpty() ? null : new RelayListDto(relayList.read(), relayList.write()),
                relayProperties.getRelays(),
                signedEvent.id(),
                signedEvent.createdAt()
        );
    }

    /**
     * Queries kind 10002 for this single author with a limit of 1 and takes the first result; a
     * null or empty list yields null.
     */
    private NostrEventDto findLatestRelayListEvent(String pubkey) {
        // Kind 10002: relay list metadata
        NostrQueryRequest request = new NostrQueryRequest(
                new int[]{10002},
                new String[]{pubkey},
                null,
                null,
                null,
                null,
                null,
                null,
                1
        );
        List<NostrEventDto> events = nostrQueryPort.query(request).events();
        return (events == null || events.isEmpty()) ? null : events.get(0);
    }

    private NostrEvent toSignedEvent(SignedEventRequest request) {
        // Null tags become an empty list, and null or empty inner tags are dropped before
        // conversion.
        List<Tag> tags = request.tags() == null
                ? List.of()
                : request.tags().stream()
                .filter(tag -> tag != null && !tag.isEmpty())
                .map(tag -> Tag.of(tag.toArray(new String[0])))
                .toList();
        // The client's id and signature are attached unchanged; nothing is re-signed here.
        return NostrEvent.createUnsigned(
                request.kind(),
                request.content(),
                request.pubkey(),
                tags,
                request.createdAt()
        ).withSignature(request.id(), request.sig());
    }

    private void storeEvent(SignedEventRequest request) {
        // The stored copy keeps the raw submitted tags, including any empty ones that
        // toSignedEvent dropped.
        nostrQueryPort.storeEvent(new NostrEventDto(
                request.id(),
                request.pubkey(),
                request.createdAt(),
                request.kind(),
                request.tags(),
                request.content(),
                request.sig()
        ));
    }
}
