// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import org.flywaydb.core.Flyway;

/** Creates or updates the wallet's H2 schema (proofs, vouchers) with Flyway. */
public class DatabaseMigrator {

    static final String LOCATION = "classpath:xyz/lanlevio/wallet/db/migration";

    public void migrate(WalletDatabaseConfig config) {
        Flyway.configure()
                .dataSource(config.url(), config.user(), config.password())
                .locations(LOCATION)
                .table("wallet_schema_history")
                .load()
                .migrate();
    }
}
