/*
 * Swaps the executor of Tomcat's connector for a monitoring pool sized from the connector's own
 * minSpareThreads and maxThreads. Spring Boot runs connector customizers as it creates the server.
 * The pool is linked to Tomcat's TaskQueue, kept for shutdownGracefully and handed to
 * failFastToHttpExecutor, which can act on tasks that wait in its queue. Every task entering the
 * pool is wrapped once in MonitorRunnable.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import cn.com.belrezo.ext.autoconfigure.core.TalrevexServerProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import java.util.concurrent.TimeUnit;

import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import org.apache.tomcat.util.threads.TaskQueue;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.core.Ordered;

/**
 * Gives Tomcat's connector a request pool whose tasks record their submit time, sized as the
 * connector was configured (server.tomcat.threads.*), and lets the fail-fast service move tasks
 * that wait too long in its queue.
 */
public class TomcatCustomizer extends SpecifiedEmbeddedServletContainerCustomizer<TomcatServletWebServerFactory> implements Ordered {

    private final TalrevexServerProperties talrevexServerProperties;

    private volatile TomcatMonitorThreadPoolExecutor executor;

    public TomcatCustomizer(TalrevexServerProperties talrevexServerProperties) {
        super(TomcatServletWebServerFactory.class);
        this.talrevexServerProperties = talrevexServerProperties;
    }

    @Override
    public void customizeSpecified(TomcatServletWebServerFactory container) {
        container.addConnectorCustomizers(connector -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            // Protocols not based on AbstractProtocol keep Tomcat's own executor, and executor
            // stays null so shutdownGracefully does nothing.
            if (!(handler instanceof AbstractProtocol)) {
                return;
            }
            AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
            // TaskQueue makes the pool add threads up to maxThreads before queuing; setParent is
            // needed for this, since without a parent the queue cannot see the pool size and
            // simply queues.
            TaskQueue taskQueue = new TaskQueue();
            TomcatMonitorThreadPoolExecutor pool = new TomcatMonitorThreadPoolExecutor(protocol.getMinSpareThreads(),
                    protocol.getMaxThreads(), taskQueue, new NamedThreadFactory("http-nio-" + connector.getPort() + "-exec", true));
            taskQueue.setParent(pool);
            protocol.setExecutor(pool);
            // With several connectors each gets its own pool, but only the last one created is
            // kept here for shutdown.
            executor = pool;
            failFastToHttpExecutor(pool);
        });
    }

    @Override
    public void shutdownGracefully() {
        TomcatMonitorThreadPoolExecutor pool = executor;
        if (pool != null) {
            pool.shutdown();
        }
    }

    /**
     * After Spring Boot's own Tomcat customizer, so the connector already has its configured
     * thread counts.
     */
    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    /**
     * Tomcat's request pool whose tasks are MonitorRunnables.
     */
    public static class TomcatMonitorThreadPoolExecutor extends ThreadPoolExecutor {

        TomcatMonitorThreadPoolExecutor(int corePoolSize, int maximumPoolSize, TaskQueue workQueue, NamedThreadFactory threadFactory) {
            // Threads above corePoolSize end after 60 idle seconds.
            super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, workQueue, threadFactory);
        }

        @Override
        public void execute(Runnable command) {
            // A task that already is a MonitorRunnable passes through unchanged, so it keeps its
            // first submit time instead of getting a new one.
            super.execute(command instanceof MonitorRunnable ? command : new MonitorRunnable(command));
        }
    }
}
