package xyz.lanlevio.gateway.customer.exchange;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Where agreed reference rates are kept, so every replica can see the others'. */
public interface AgreementStore {

    /** Every agreement closed on or after {@code since}. */
    List<AgreedRate> agreedSince(String currency, Instant since);

    /** The anchor agreement closed on or after {@code horizonStart}, if there is one. */
    Optional<AgreedRate> anchor(String currency, Instant horizonStart);

    /** Records an agreement for every replica to compare against. */
    void recordAgreed(String currency, AgreedRate agreed);
}
