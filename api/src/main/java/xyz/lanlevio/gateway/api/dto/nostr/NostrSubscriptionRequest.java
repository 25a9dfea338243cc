package xyz.lanlevio.gateway.api.dto.nostr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.Size;

import java.util.Arrays;

/**
 * Request DTO for subscribing to Nostr events.
 *
 * @param kinds Event kinds to subscribe to
 * @param authors Author pubkeys to filter
 * @param pTags Mentioned pubkeys to filter
 * @param eTags Referenced event IDs to filter
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NostrSubscriptionRequest(
        @Size(max = NostrQueryRequest.MAX_FILTER_TERMS) int[] kinds,
        @Size(max = NostrQueryRequest.MAX_FILTER_TERMS) String[] authors,
        @Size(max = NostrQueryRequest.MAX_FILTER_TERMS) String[] pTags,
        @Size(max = NostrQueryRequest.MAX_FILTER_TERMS) String[] eTags
) {
    public NostrSubscriptionRequest {
        NostrQueryRequest.requireAtMost("kinds", kinds == null ? 0 : kinds.length, NostrQueryRequest.MAX_FILTER_TERMS);
        NostrQueryRequest.requireAtMost("authors", authors == null ? 0 : authors.length, NostrQueryRequest.MAX_FILTER_TERMS);
        NostrQueryRequest.requireAtMost("pTags", pTags == null ? 0 : pTags.length, NostrQueryRequest.MAX_FILTER_TERMS);
        NostrQueryRequest.requireAtMost("eTags", eTags == null ? 0 : eTags.length, NostrQueryRequest.MAX_FILTER_TERMS);
        kinds = kinds == null ? null : Arrays.copyOf(kinds, kinds.length);
        authors = authors == null ? null : Arrays.copyOf(authors, authors.length);
        pTags = pTags == null ? null : Arrays.copyOf(pTags, pTags.length);
        eTags = eTags == null ? null : Arrays.copyOf(eTags, eTags.length);
    }

    /**
     * Creates a subscription for specific event kinds.
     */
    public static NostrSubscriptionRequest forKinds(int... kinds) {
        // More than 500 varargs throws IllegalArgumentException from the constructor. A call with
        // no arguments stores an empty array, not null.
        return new NostrSubscriptionRequest(kinds, null, null, null);
    }

    /**
     * Creates a subscription for specific authors.
     */
    public static NostrSubscriptionRequest forAuthors(String... authors) {
        return new NostrSubscriptionRequest(null, authors, null, null);
    }

    /**
     * Creates a subscription for events mentioning specific pubkeys.
     */
    public static NostrSubscriptionRequest forMentions(String... pubkeys) {
        return new NostrSubscriptionRequest(null, null, pubkeys, null);
    }

    /**
     * Creates a subscription for NIP-60 wallet events.
     */
    public static NostrSubscriptionRequest forNip60Wallet(String pubkey) {
        // A fixed kind list with a single author. A null pubkey is stored as a one-element array
        // holding null.
        return new NostrSubscriptionRequest(
                new int[]{NostrEventDto.KIND_NIP60_PROOF, NostrEventDto.KIND_NIP60_HISTORY,
                        NostrEventDto.KIND_NIP60_WALLET, NostrEventDto.KIND_NIP60_WALLET_REPLACEABLE},
                new String[]{pubkey},
                null,
                null
        );
    }

    @Override
    @Size(max = NostrQueryRequest.MAX_FILTER_TERMS)
    public int[] kinds() {
        return kinds;
    }

    @Override
    @Size(max = NostrQueryRequest.MAX_FILTER_TERMS)
    public String[] authors() {
        return authors;
    }

    @Override
    @Size(max = NostrQueryRequest.MAX_FILTER_TERMS)
    public String[] pTags() {
        return pTags;
    }

    @Override
    @Size(max = NostrQueryRequest.MAX_FILTER_TERMS)
    public String[] eTags() {
        return eTags;
    }
}
