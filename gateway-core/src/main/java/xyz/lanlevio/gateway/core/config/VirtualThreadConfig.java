/*
 * Registers, only when spring.threads.virtual.enabled is exactly "true", a single executor that
 * runs every submitted task on a new virtual thread, and under the same condition switches on
 * @Async and @Scheduled handling. The bean has two names and is marked primary, so lookups by
 * either name or by type get this one instance.
 */
package xyz.lanlevio.gateway.core.config;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.support.TaskExecutorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableAsync
@EnableScheduling
@ConditionalOnProperty(name = "spring.threads.virtual.enabled", havingValue = "true", matchIfMissing = false)
public class VirtualThreadConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualThreadConfig.class);

    /**
     * Exposes a shared {@link TaskExecutor} as both {@code taskExecutor} and
     * {@code applicationTaskExecutor}.
     *
     * @return virtual-thread task executor
     */
    @Bean(name = {"taskExecutor", "applicationTaskExecutor"})
    @Primary
    public TaskExecutor taskExecutor() {
        LOGGER.info("virtual_thread_config creating shared TaskExecutor with virtual threads");
        // There is no pooling: the JDK executor starts one virtual thread per task, and the
        // adapter exposes it through Spring's TaskExecutor interface.
        return new TaskExecutorAdapter(Executors.newVirtualThreadPerTaskExecutor());
    }
}
