package xyz.lanlevio.gateway.customer.config;

import java.nio.file.Path;
import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for nostrdb embedded event store.
 *
 * <p>Example configuration:
 * <pre>
 * nostrdb:
 *   enabled: true
 *   path: ${HOME}/.cashu/nostrdb
 *   map-size: 10737418240  # 10 GB
 *   poll-interval: 1s
 *   max-events-per-poll: 100
 * </pre>
 */
@ConfigurationProperties(prefix = "nostrdb")
public class NostrdbProperties {

    /**
     * Whether nostrdb is enabled.
     * Default: true
     */
    private boolean enabled = true;

    /**
     * Path to the nostrdb directory.
     * Default: NOSTRDB_PATH environment variable, else ${HOME}/.cashu/nostrdb
     */
    private String path = System.getenv().getOrDefault("NOSTRDB_PATH",
            System.getProperty("user.home") + "/.cashu/nostrdb");

    /**
     * Maximum database size in bytes.
     * Default: 10 GB (10737418240 bytes)
     */
    private long mapSize = 10L * 1024 * 1024 * 1024;

    /**
     * Subscription poll interval.
     * Default: 1 second
     */
    private Duration pollInterval = Duration.ofSeconds(1);

    /**
     * Maximum events to return per poll cycle.
     * Default: 100
     */
    private int maxEventsPerPoll = 100;

    /**
     * Retention days.
     * Default: 90 days
     */
    private int retentionDays = 90;

    /**
     * Enable full-text search capability.
     * Default: true
     */
    private boolean searchEnabled = true;

    /**
     * Maximum acceptable staleness for serving cached events.
     * Default: 30 minutes
     */
    private Duration cacheFreshness = Duration.ofMinutes(30);

    /**
     * Event kinds to auto-subscribe for inbound events.
     * Default: [0, 7375, 7376, 17375, 37375]
     */
    private int[] autoSubscribeKinds = {0, 7375, 7376, 17375, 37375};

    /**
     * Read by the nostrdb.enabled condition on NostrdbConfiguration; a missing property counts as
     * enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPath() {
        return path;
    }

    /**
     * Binding nostrdb.path replaces the default, which was computed from NOSTRDB_PATH or user.home
     * when this object was created. For example, user.home /home/u gives /home/u/.cashu/nostrdb.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The default uses a long literal so 10 * 1024^3 = 10737418240 does not overflow int, whose
     * maximum is 2147483647.
     */
    public long getMapSize() {
        return mapSize;
    }

    public void setMapSize(long mapSize) {
        this.mapSize = mapSize;
    }

    /**
     * Passed to the subscription manager together with maxEventsPerPoll. With the defaults, that
     * is at most 100 events each second.
     */
    public Duration getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(Duration pollInterval) {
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

    /**
     * Returns the stored array itself, so changes made by a caller are seen by this object.
     */
    public int[] getAutoSubscribeKinds() {
        return autoSubscribeKinds;
    }

    public void setAutoSubscribeKinds(int[] autoSubscribeKinds) {
        this.autoSubscribeKinds = autoSubscribeKinds;
    }

    /**
     * Get the path as a Path object.
     *
     * @return path to nostrdb directory
     */
    public Path getPathAsPath() {
        // Path.of throws InvalidPathException when the string is not a valid path on this
        // platform.
        return Path.of(path);
    }
}
