package xyz.lanlevio.gateway.core.config;

import java.nio.file.Path;
import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for nostrdb-based local event storage.
 *
 * <p>Example configuration:
 * <pre>
 * nostrdb:
 *   enabled: true
 *   path: ${user.home}/.cashu/nostrdb
 *   map-size: 10737418240  # 10GB
 *   poll-interval: 1s
 *   max-events-per-poll: 100
 *   retention-days: 90
 *   search-enabled: true
 *   cache-freshness: 30m
 * </pre>
 */
@ConfigurationProperties(prefix = "nostrdb")
public class NostrdbProperties {

    /**
     * Enable nostrdb local event storage.
     */
    private boolean enabled = true;

    /**
     * Path to the nostrdb database directory.
     * Defaults to $NOSTRDB_PATH, else ~/.cashu/nostrdb
     */
    private String path = System.getenv().getOrDefault("NOSTRDB_PATH",
            System.getProperty("user.home") + "/.cashu/nostrdb");

    /**
     * Maximum size of the database in bytes.
     * Default: 10GB
     */
    private long mapSize = 10L * 1024 * 1024 * 1024;

    /**
     * Poll interval for subscription management.
     */
    private Duration pollInterval = Duration.ofSeconds(1);

    /**
     * Maximum events processed per poll.
     */
    private int maxEventsPerPoll = 100;

    /**
     * Event retention period in days.
     */
    private int retentionDays = 90;

    /**
     * Enable search.
     */
    private boolean searchEnabled = true;

    /**
     * Cache freshness threshold passed to the caching gateway decorator.
     *
     * <p>Default: 30 minutes
     */
    private Duration cacheFreshness = Duration.ofMinutes(30);

    /**
     * Event kinds to automatically subscribe to.
     */
    private int[] autoSubscribeKinds = {0, 7375, 7376, 17375, 37375};

    // Getters and setters

    public boolean isEnabled() {
        // The ConditionalOnProperty on NostrdbConfiguration reads nostrdb.enabled from the
        // environment directly and also treats a missing property as true.
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getMapSize() {
        // The default is 10L × 1024 × 1024 × 1024 = 10,737,418,240 bytes. The long arithmetic
        // matters because int would overflow past 2,147,483,647.
        return mapSize;
    }

    public void setMapSize(long mapSize) {
        this.mapSize = mapSize;
    }

    public Duration getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(Duration pollInterval) {
        // Spring binds strings such as "1s" or "500ms" to this Duration.
        this.pollInterval = pollInterval;
    }

    public int getMaxEventsPerPoll() {
        return maxEventsPerPoll;
    }

    public void setMaxEventsPerPoll(int maxEventsPerPoll) {
        this.maxEventsPerPoll = maxEventsPerPoll;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public Duration getCacheFreshness() {
        return cacheFreshness;
    }

    public void setCacheFreshness(Duration cacheFreshness) {
        this.cacheFreshness = cacheFreshness;
    }

    public int[] getAutoSubscribeKinds() {
        // This returns the stored array itself, so changes made by a caller alter the configured
        // kinds.
        return autoSubscribeKinds;
    }

    public void setAutoSubscribeKinds(int[] autoSubscribeKinds) {
        // The given array is stored without copying.
        this.autoSubscribeKinds = autoSubscribeKinds;
    }

    /**
     * Get the path as a Path object.
     *
     * @return the database path
     */
    public Path getPathAsPath() {
        // The string is passed to Path.of unchanged. A relative value resolves against the working
        // directory, and a null value throws.
        return Path.of(path);
    }
}
