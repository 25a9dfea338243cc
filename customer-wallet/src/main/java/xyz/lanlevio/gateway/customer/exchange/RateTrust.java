package xyz.lanlevio.gateway.customer.exchange;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.BtcRate;

/**
 * Decides whether what a currency's sources say is enough to quote a rate from.
 *
 * <p>The rules, in the order they are applied:
 * <ol>
 *   <li>Sources must agree within {@link RatePolicy#maxSourceDisagreement()}.
 *   <li>An agreement that does not itself confirm the move must lie close to
 *       recent agreements; a disputed one must lie within the disagreement
 *       tolerance of them.
 *   <li>A single source counts only with a recent agreement in the window, and
 *       only if it is close to recent agreements too.
 * </ol>
 */
final class RateTrust {

    private static final Logger log = LoggerFactory.getLogger(RateTrust.class);

    private final RatePolicy policy;

    RateTrust(RatePolicy policy) {
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /**
     * The outcome of judging a currency's answers.
     */
    sealed interface Judgement {

        /** Sources agree and the move is accepted. */
        record Agreed(AgreedRate agreed) implements Judgement { }

        /** A single source, close to a recent agreement. */
        record Lone(BtcRate rate) implements Judgement { }

        /** Sources agree, but the move is not confirmed. */
        record Unconfirmed(BtcRate sourcesSay) implements Judgement { }

        /** Nothing can be quoted. */
        record Refused() implements Judgement { }
    }

    Judgement judge(String unit, List<BtcRate> answers, RecentAgreements recent) {
        Optional<AgreedRate> agreement = SourceAgreement.among(answers, policy.maxSourceDisagreement());
        if (agreement.isPresent()) {
            // An agreement can exist while some answer lies outside it. That answer makes the case
            // disputed and subject to the stricter test.
            return hasDissent(agreement.get(), answers)
                    ? judgeDisputed(unit, agreement.get(), recent)
                    : judgeUndisputed(unit, agreement.get(), recent);
        }
        // With several answers and no agreement, none of them is picked as a lone source.
        if (answers.size() > 1) {
            log.error("btc_rate_sources_disagree currency={} answers={}", unit, describe(answers));
            return new Judgement.Refused();
        }
        // Exactly one answer is judged alone; an empty list is refused.
        return answers.stream().findFirst()
                .map(lone -> judgeLone(unit, lone, recent))
                .orElseGet(Judgement.Refused::new);
    }

    private Judgement judgeUndisputed(String unit, AgreedRate agreed, RecentAgreements recent) {
        // An undisputed agreement is judged against recent ones with maxDeviation, the wider
        // default tolerance (5% against 2%).
        if (agreed.confirmsAnyMove() || recent.admits(agreed.rate(), policy.maxDeviation())) {
            return accepted(unit, agreed);
        }
        return unconfirmed(unit, agreed, recent, "moved_too_far");
    }

    private Judgement judgeDisputed(String unit, AgreedRate agreed, RecentAgreements recent) {
        // At least one source sits outside the agreement, so it is held to the
        // disagreement tolerance against recent agreements.
        if (!recent.isEmpty() && recent.admits(agreed.rate(), policy.maxSourceDisagreement())) {
           return accepted(unit, agreed);
        }
        return unconfirmed(unit, agreed, recent, "disputed");
    }

    private boolean hasDissent(AgreedRate agreed, List<BtcRate> answers) {
        return answers.stream()
                .anyMatch(answer -> PriceDistance.from(agreed.rate(), answer) > policy.maxSourceDisagreement());
    }

    private Judgement accepted(String unit, AgreedRate agreed) {
        log.info("btc_rate_agreed currency={} price={} sources={}",
                unit, agreed.rate().btcPrice(), agreed.rate().source());
        return new Judgement.Agreed(agreed);
    }

    private Judgement unconfirmed(String unit, AgreedRate agreed, RecentAgreements recent, String reason) {
        log.error("btc_rate_unconfirmed_move currency={} agreed={} sources={} reason={} furthest_recent={} recent_complete={}",
                unit, agreed.rate().btcPrice(), agreed.rate().source(), reason,
                recent.furthestFrom(agreed.rate()).map(BtcRate::btcPrice).orElse(null),
                recent.complete());
        return new Judgement.Unconfirmed(agreed.rate());
    }

    private Judgement judgeLone(String unit, BtcRate lone, RecentAgreements recent) {
        // The window check runs before the deviation check, so a lone source with no history is
        // refused without being compared.
        if (!recent.hasAgreementInWindow()) {
            // No agreement in the window to read this against, so it cannot be
            // corroborated. Unreadable agreements count the same as none.
            log.error("btc_rate_uncorroborated_refused currency={} source={} price={} reason={}",
                    unit, lone.source(), lone.btcPrice(),
                    recent.complete() ? "no_recent_agreement" : "agreements_unreadable");
            return new Judgement.Refused();
        }
        if (!recent.admits(lone, policy.maxDeviation())) {
            log.error("btc_rate_rejected_deviation currency={} furthest_recent={} fresh={} source={} max_deviation={}",
                    unit, recent.furthestFrom(lone).map(BtcRate::btcPrice).orElse(null),
                    lone.btcPrice(), lone.source(), policy.maxDeviation());
            return new Judgement.Refused();
        }
        log.warn("btc_rate_uncorroborated currency={} source={} price={}",
                unit, lone.source(), lone.btcPrice());
        return new Judgement.Lone(lone);
    }

    private static String describe(List<BtcRate> answers) {
        return answers.stream()
                .map(rate -> rate.source() + "=" + rate.btcPrice())
                .toList()
                .toString();
    }
}
