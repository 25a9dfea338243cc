/*
 * Reads an issuance warrant from JSON and decides whether it authorises a given sale. Parsing
 * never throws: bad input becomes a record with an empty form and a parseError, a missing
 * sale_total or face_decimals becomes -1, and a missing string becomes empty. Refusal reasons are
 * checked in a fixed order: parse error, the "none" form, required fields, denomination, ceiling,
 * then the merchant signature for forms other than processor. authorises is true exactly when
 * refusalReason returns null.
 */
package xyz.lanlevio.gateway.portal.rest.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import xyz.lanlevio.cashu.voucher.domain.IssuanceWarrant;

/**
 * An issuance warrant read leniently from its JSON form. Missing fields are kept as
 * sentinels rather than rejected at parse time; {@link #refusalReason} then checks the
 * denomination, the ceiling and, for forms other than {@code processor}, the merchant
 * signature.
 */
record PortalIssuanceWarrant(
        String form,
        long saleTotalMinor,
        int faceDecimals,
        String unit,
        String nonce,
        String signature,
        String parseError) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static PortalIssuanceWarrant parse(String json) {
        try {
            JsonNode node = MAPPER.readTree(json);
            if (!node.isObject()) {
                return invalid("warrant is not a JSON object");
            }
            // A missing or JSON-null form yields the null default here, so it is reported as
            // having no form.
            String form = node.path("form").asText(null);
            if (form == null) {
                return invalid("warrant has no form");
            }
            IssuanceWarrant.Form parsed;
            try {
                parsed = IssuanceWarrant.Form.fromWire(form);
            } catch (IllegalArgumentException ex) {
                // An unknown form is not rethrown; its IllegalArgumentException message becomes
                // the parseError.
                return invalid(ex.getMessage());
            }
            if (parsed == IssuanceWarrant.Form.NONE) {
                // A "none" warrant carries zeros and empty strings, which never reach the field
                // checks because refusalReason accepts "none" before them.
                return new PortalIssuanceWarrant("none", 0L, 0, "", "", "", null);
            }
            // -1 marks a missing numeric field so that an explicit 0 stays valid; refusalReason
            // reports any negative value as malformed.
            return new PortalIssuanceWarrant(
                    parsed.wire(),
                    node.path("sale_total").asLong(-1L),
                    node.path("face_decimals").asInt(-1),
                    node.path("unit").asText(""),
                    node.path("nonce").asText(""),
                    node.path("sig").asText(""),
                    null);
        } catch (Exception ex) {
            return invalid("warrant is not valid JSON");
        }
    }

    private static PortalIssuanceWarrant invalid(String reason) {
        return new PortalIssuanceWarrant("", 0L, 0, "", "", "", reason);
    }

    /**
     * Invalid records have an empty form, so they are tagged "absent".
     */
    String outcomeTag() {
        return form.isEmpty() ? "absent" : form;
    }

    /**
     * Why a warrant was refused, with a short tag naming the kind of refusal.
     */
    record Refusal(String message, String tag) {}

    boolean authorises(long saleTotal, String issuerId, String currency, int decimals) {
        return refusalReason(saleTotal, issuerId, currency, decimals) == null;
    }

    /** Why this warrant does not authorise the sale, or {@code null} when it does. */
    Refusal refusalReason(long saleTotal, String issuerId, String currency, int decimals) {
        // This check must come first, since invalid records also have an empty nonce and would
        // otherwise be refused with a misleading reason.
        if (parseError != null) {
            return new Refusal(parseError, "malformed");
        }
        if ("none".equals(form)) {
            return null;
        }
        if (saleTotalMinor < 0L) {
            return new Refusal("warrant has no sale_total", "malformed");
        }
        if (faceDecimals < 0) {
            return new Refusal("warrant has no face_decimals", "malformed");
        }
        if (nonce.isEmpty()) {
            return new Refusal("warrant has no nonce", "malformed");
        }

        // The unit is compared ignoring case, but decimals must match exactly: EUR(2) against
        // eur(2) passes, while eur(0) is refused as denomination.
        if (!unit.equalsIgnoreCase(currency) || faceDecimals != decimals) {
            return new Refusal("warrant authorises " + unit + "(" + faceDecimals + ") but this sale is "
                    + currency + "(" + decimals + ")", "denomination");
        }
        if (!IssuanceWarrant.coversFaceValue(saleTotalMinor, saleTotal)) {
            return new Refusal("warrant authorises " + saleTotalMinor
                    + " but this sale is " + saleTotal, "ceiling");
        }

        // A processor warrant is accepted once denomination and ceiling pass, without any
        // signature.
        if ("processor".equals(form)) {
            return null;
        }
        if (signature.isEmpty()) {
            return new Refusal(form + " warrant carries no signature", "malformed");
        }
        boolean ok = IssuanceWarrant.verifyMerchant(
                issuerId, saleTotalMinor, faceDecimals, unit, nonce, signature, saleTotal);
        return ok ? null : new Refusal("warrant signature does not verify against the issuing stall", "signature");
    }
}
