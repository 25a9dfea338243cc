package xyz.lanlevio.gateway.core.swap;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.LiteralSecret;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapRequest;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;

/**
 * Default implementation of {@link SwapRequestBuilder}.
 *
 * <p>
 * Creates blinded messages using BDHKE (Blind Diffie-Hellman Key Exchange)
 * via the {@link CryptoAdapter}.
 * </p>
 *
 * @see SwapRequestBuilder
 * @see CryptoAdapter
 */
public class DefaultSwapRequestBuilder implements SwapRequestBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSwapRequestBuilder.class);

    private final CryptoAdapter crypto;

    /**
     * Constructs a new DefaultSwapRequestBuilder.
     *
     * @param crypto CryptoAdapter for BDHKE operations
     */
    public DefaultSwapRequestBuilder(CryptoAdapter crypto) {
        this.crypto = crypto;
    }

    @Override
    public SwapRequestData build(List<TokenV4.TokenData.TokenProof> inputProofs,
                                 List<Long> outputAmounts,
                                 byte[] keysetId,
                                 Function<Long, String> secretGenerator) {
        // Validate inputs
        validateInputs(inputProofs, outputAmounts, keysetId);

        // The same hex string tags every input proof and forms the KeysetId for every blinded
        // message.
        String keysetIdHex = Hex.toHexString(keysetId);

        // Convert input proofs to API proofs
        List<Proof<Secret>> apiProofs = convertToApiProofs(inputProofs, keysetIdHex);

        // Create blinded messages for each output amount
        List<BlindedMessage> blindedMessages = new ArrayList<>();
        List<BlindingData> blindingDataList = new ArrayList<>();

        // Use existing KeysetId from bytes (don't compute new one)
        KeysetId keysetIdObj = KeysetId.fromString(Hex.toHexString(keysetId));

        // blindedMessages and blindingDataList are filled in step, so index i of each belongs to
        // outputAmounts[i].
        for (Long amount : outputAmounts) {
            // Generate secret as string
            String secretString = secretGenerator.apply(amount);

            // Convert to bytes for BDHKE blinding
            byte[] secretBytes = secretString.getBytes(StandardCharsets.UTF_8);

            // 1. Generate blinding factor and blinded point
            byte[][] blindResult = crypto.blindMessage(secretBytes);
            // The blinded point is at index 0 and the blinding factor at index 1 of the array from
            // blindMessage.
            byte[] blindedPoint = blindResult[0];   // Blinded point bytes
            byte[] blindingFactor = blindResult[1];  // Blinding factor bytes

            // 2. Create PublicKey for BlindedMessage from the blinded point bytes
            PublicKey blindedPublicKey = PublicKey.fromBytes(blindedPoint, false);

            // 3. Create blinded message
            BlindedMessage blindedMsg = BlindedMessage.builder()
                    .amount(amount.intValue())
                    .keySetId(keysetIdObj)
                    .blindedMessage(blindedPublicKey)
                    .build();
            blindedMessages.add(blindedMsg);

            // 4. Store blinding data for later unblinding
            BlindingData blindingData = new BlindingData(
                    amount,
                    secretString,  // Store as string, not bytes
                    new BigInteger(1, blindingFactor));
            blindingDataList.add(blindingData);

            LOGGER.trace("swap_request_builder created_blinded_message" +
                            " amount={} keyset={}",
                    amount, Hex.toHexString(keysetId));
        }

        PostSwapRequest<Secret> swapRequest =
                new PostSwapRequest<>(apiProofs, blindedMessages);

        long inputSum = inputProofs.stream().mapToLong(p -> p.getAmount().intValue()).sum();
        long outputSum = outputAmounts.stream().mapToLong(Long::longValue).sum();

        LOGGER.debug("swap_request_builder built_request" +
                        " input_count={} output_count={} input_sum={} output_sum={} keyset={}",
                inputProofs.size(), outputAmounts.size(),
                inputSum, outputSum, Hex.toHexString(keysetId));

        return new SwapRequestData(swapRequest, blindingDataList);
    }

    /**
     * Converts V4 TokenProof entities to Proof entities for API submission.
     *
     * @param tokenProofs List of TokenV4.TokenProof
     * @param keysetIdHex Keyset ID as hex string
     * @return List of Proof entities
     */
    private List<Proof<Secret>> convertToApiProofs(List<TokenV4.TokenData.TokenProof> tokenProofs,
                                                    String keysetIdHex) {
        List<Proof<Secret>> result = new ArrayList<>();

        for (TokenV4.TokenData.TokenProof tp : tokenProofs) {
            // Parse secret string to Secret object
            String secretString = tp.getSecret();
            // Every input secret is wrapped as a LiteralSecret, whatever its content.
            Secret secret = LiteralSecret.of(secretString);

            // Build Proof entity
            Proof<Secret> proof = Proof.<Secret>builder()
                    .amount(tp.getAmount())
                    .secret(secret)
                    .keySetId(keysetIdHex)
                    .unblindedSignature(Signature.fromBytes(tp.getSignature()))
                    .build();

            // Only the secret's length is logged, never its value.
            LOGGER.trace("swap_request_builder converted_proof" +
                            " amount={} secret_length={} keyset={}",
                    tp.getAmount(),
                    secretString.length(),
                    keysetIdHex);

            result.add(proof);
        }

        return result;
    }

    /**
     * Validates builder inputs.
     *
     * @param inputProofs   Input proofs
     * @param outputAmounts Output amounts
     * @param keysetId      Keyset ID
     * @throws IllegalArgumentException if validation fails
     */
    private void validateInputs(List<TokenV4.TokenData.TokenProof> inputProofs,
                                List<Long> outputAmounts,
                                byte[] keysetId) {
        if (inputProofs == null || inputProofs.isEmpty()) {
            throw new IllegalArgumentException("Input proofs cannot be null or empty");
        }
        if (outputAmounts == null || outputAmounts.isEmpty()) {
            throw new IllegalArgumentException("Output amounts cannot be null or empty");
        }
        if (keysetId == null || keysetId.length == 0) {
            throw new IllegalArgumentException("Keyset ID cannot be null or empty");
        }

        // Validate all output amounts are positive
        for (Long amount : outputAmounts) {
            // Zero is rejected along with negatives and null, so every output amount is at least
            // 1.
            if (amount == null || amount <= 0) {
                throw new IllegalArgumentException("Output amounts must be positive: " + amount);
            }
        }

        // Verify input sum >= output sum (difference is fee)
        long inputSum = inputProofs.stream()
                .mapToLong(p -> p.getAmount() != null ? p.getAmount().intValue() : 0)
                .sum();
        long outputSum = outputAmounts.stream().mapToLong(Long::longValue).sum();

        // Equality is allowed. For example, inputs of 64 and outputs of 32 + 16 + 8 = 56 pass and
        // log a fee of 8.
        if (inputSum < outputSum) {
            throw new IllegalArgumentException(
                    String.format("Input sum (%d) must be >= output sum (%d)",
                            inputSum, outputSum));
        }

        LOGGER.trace("swap_request_builder validated" +
                        " input_sum={} output_sum={} fee={}",
                inputSum, outputSum, inputSum - outputSum);
    }
}
