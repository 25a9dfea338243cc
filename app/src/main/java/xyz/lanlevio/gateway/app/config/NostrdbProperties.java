package xyz.lanlevio.gateway.app.config;

import java.nio.file.Path;
import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for nostrdb local cache.
 */
@Data
@ConfigurationProperties(prefix = "nostrdb")
public class NostrdbProperties {

    /**
     * Enable nostrdb local cache.
     */
    private boolean enabled = true;

    /**
     * Path for nostrdb storage.
     */
    private String path = System.getenv().getOrDefault(
            "NOSTRDB_PATH",
            System.getProperty("user.home") + "/.cashu/nostrdb");

    /**
     * Maximum database size in bytes.
     * Default: 10GB.
     */
    private long mapSize = 10L * 1024 * 1024 * 1024;

    /**
     * Subscription poll interval.
     */
    private Duration pollInterval = Duration.ofSeconds(1);

    /**
     * Maximum events per poll per subscription.
     */
    private int maxEventsPerPoll = 100;

    /**
     * Event retention period in days.
     */
    private int retentionDays = 90;

    /**
     * Enable full-text search.
     */
    private boolean searchEnabled = true;

    /**
     * Event kinds to auto-subscribe.
     */
    private int[] autoSubscribeKinds = {0, 7375, 7376, 17375, 37375};

    /**
     * Get the path as a Path object.
     */
    public Path getPathAsPath() {
        // The default comes from the NOSTRDB_PATH environment variable, else user.home plus
        // /.cashu/nostrdb. A relative value stays relative and resolves against the process
        // working directory when used.
        return Path.of(path);
    }
}
