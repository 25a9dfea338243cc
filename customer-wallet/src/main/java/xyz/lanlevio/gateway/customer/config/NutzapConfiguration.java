/*
 * Builds the NutzapPort bean as a NutzapAdapter wired to the Nostr gateway, the token codec and
 * this wallet's identity public key, with a one-entry mint list from the state properties and the
 * configured relays. Balance lookups and P2PK sends reach the wallet only through the two lambdas
 * over WalletPort passed in here.
 */
package xyz.lanlevio.gateway.customer.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.SendRequest;
import xyz.lanlevio.gateway.api.dto.wallet.SendResponse;
import xyz.lanlevio.gateway.api.port.NutzapPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.adapter.NutzapAdapter;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.token.TokenCodec;

/**
 * Wires the {@link NutzapPort} behind the nutzap endpoints: the wallet's identity key, its mint
 * and relays, its balance, and P2PK sends through the {@link WalletPort}.
 */
@Configuration
public class NutzapConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(NutzapConfiguration.class);

    @Bean
    NutzapPort nutzapPort(NostrGatewayService nostrGateway, TokenCodec walletTokenCodec,
                          IdentityKeyService identityKeyService, WalletPort walletPort,
                          CustomerWalletStateProperties stateProperties,
                          CustomerNostrProperties nostrProperties) {
        // Runs once, when the bean is created, so the identity key is loaded or created at startup
        // rather than per request.
        String walletPubkeyHex = identityKeyService.loadOrCreate().publicKeyHex();
        LOGGER.info("nutzap_port_created type=NutzapAdapter mint_url={} relays={}",
                stateProperties.mintUrl(), nostrProperties.getRelays().size());
        // The mint list holds exactly the one configured mint URL. The balance lambda reads the
        // requested unit out of the returned balances map and gives 0 when the wallet reports no
        // entry for that unit.
        return new NutzapAdapter(nostrGateway, walletTokenCodec, walletPubkeyHex, null,
                List.of(stateProperties.mintUrl()), nostrProperties.getRelays(),
                unit -> walletPort.getBalance(unit, null).balances().getOrDefault(unit, 0L),
                (amount, unit, recipientP2pkPubkey, mintUrl) -> {
                    // Sends with method p2pk to the recipient's key at the mint the adapter names;
                    // only the locked token goes back to the adapter.
                    SendResponse sent = walletPort.send(SendRequest.builder()
                            .amount(amount)
                            .unit(unit)
                            .mintUrl(mintUrl)
                            .recipientPubkey(recipientP2pkPubkey)
                            .method("p2pk")
                            .build());
                    // The wallet is the caller that holds the change: take it back in.
                    if (sent.changeToken() != null) {
                        // Received at the same mintUrl the send used; there is no try here, so a
                        // failure propagates out of the lambda after the send has already gone
                        // through.
                        walletPort.receive(new ReceiveRequest(sent.changeToken(), mintUrl));
                    }
                    return sent.token();
                });
    }
}
