/*
 * Starts one fetch per provider, then collects the answers in provider order against one shared
 * deadline. Call askAll first and pass its list to answersBy on the same instance: answersBy pairs
 * pending.get(index) with providers.get(index). A provider that gives no outcome by the deadline,
 * or answers with no rate, is simply left out of the result.
 */
package xyz.lanlevio.gateway.customer.exchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.BtcRate;
import xyz.lanlevio.gateway.api.port.BtcRateProvider;

/**
 * Asks every provider at once and gathers whatever answered by a shared deadline.
 */
final class SourceFanOut {

    private static final Logger log = LoggerFactory.getLogger(SourceFanOut.class);

    private final List<BtcRateProvider> providers;
    private final DeadlineCalls calls;

    SourceFanOut(List<BtcRateProvider> providers, DeadlineCalls calls) {
        if (providers == null || providers.isEmpty()) {
            throw new IllegalArgumentException("at least one BtcRateProvider is required");
        }
        // The copy fixes the order that both askAll and answersBy index by.
        this.providers = List.copyOf(providers);
        this.calls = Objects.requireNonNull(calls, "calls");
    }

    List<String> providerNames() {
        return providers.stream().map(BtcRateProvider::name).toList();
    }

    /** Asks every provider at once. */
    List<Future<Optional<BtcRate>>> askAll(String unit) {
        return providers.stream()
                .map(provider -> calls.start(() -> provider.fetch(unit)))
                .toList();
    }

    /**
     * Gathers the providers' answers, each given what is left of one shared deadline;
     * the result carries only the providers that answered.
     */
    List<BtcRate> answersBy(List<Future<Optional<BtcRate>>> pending, String unit, Deadline deadline) {
        List<BtcRate> answers = new ArrayList<>();
        for (int index = 0; index < providers.size(); index++) {
            String name = providers.get(index).name();
            // The outer Optional says whether resultBy produced an outcome for this call, and the
            // inner one whether the provider had a rate. With three providers where only the
            // second answers, the result holds one rate.
            Optional<Optional<BtcRate>> outcome = calls.resultBy(
                    pending.get(index), deadline, new DeadlineCalls.Call("provider " + name, unit));
            outcome.filter(Optional::isEmpty)
                    .ifPresent(nothing ->
                            log.warn("btc_rate_provider_empty provider={} currency={}", name, unit));
            // Only a present outcome that holds a present rate is added.
            outcome.flatMap(answer -> answer).ifPresent(answers::add);
        }
        return answers;
    }
}
