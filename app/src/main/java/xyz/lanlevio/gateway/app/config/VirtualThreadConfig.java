package xyz.lanlevio.gateway.app.config;

import java.util.concurrent.ExecutorService;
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

/**
 * Configuration for Java 21+ virtual threads with Spring Boot async support.
 *
 * <p>This configuration creates a shared TaskExecutor bean that delegates all
 * task execution to virtual threads.</p>
 *
 * <p>Enable virtual threads by setting {@code spring.threads.virtual.enabled=true}.</p>
 */
@Configuration
@EnableAsync
@EnableScheduling
@ConditionalOnProperty(name = "spring.threads.virtual.enabled", havingValue = "true", matchIfMissing = false)
public class VirtualThreadConfig {

    /**
     * This class is active only when spring.threads.virtual.enabled=true. Without it, the async
     * and scheduling support enabled here is absent as well.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualThreadConfig.class);

    /**
     * Creates a virtual thread-based task executor.
     *
     * <p>Uses {@code Executors.newVirtualThreadPerTaskExecutor()} which creates
     * a new virtual thread for each submitted task.</p>
     *
     * @return TaskExecutor backed by virtual threads
     */
    @Bean(name = {"taskExecutor", "applicationTaskExecutor"})
    @Primary
    public TaskExecutor taskExecutor() {
        LOGGER.info("virtual_thread_config creating shared TaskExecutor with virtual threads");

        // There is no pool and no queue. Every task gets a new virtual thread, so the number of
        // concurrent tasks is bounded only by the callers.
        ExecutorService virtualThreadExecutor = Executors.newVirtualThreadPerTaskExecutor();

        // The bean is registered under both taskExecutor and applicationTaskExecutor and marked
        // @Primary. That way @Async lookups by name and injection by type both resolve to this
        // executor rather than another TaskExecutor.
        return new TaskExecutorAdapter(virtualThreadExecutor);
    }
}
