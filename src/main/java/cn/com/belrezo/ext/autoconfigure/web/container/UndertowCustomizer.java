/*
 * Gives Undertow's servlet deployment a pool of workerThreads threads with an unbounded queue,
 * wrapping each task in MonitorRunnable. The pool is built when the factory is customized, so
 * workerThreads must already be injected by then. It is kept for shutdownGracefully and passed to
 * failFastToHttpExecutor.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import cn.com.belrezo.ext.autoconfigure.core.TalrevexServerProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;

/**
 * Runs Undertow's servlet requests on a pool whose tasks record their submit time, and lets the
 * fail-fast service move tasks that wait too long in its queue.
 */
public class UndertowCustomizer extends SpecifiedEmbeddedServletContainerCustomizer<UndertowServletWebServerFactory> {

    /**
     * Set from Tomcat's thread count by TalrevexEnvironmentPostProcessor unless configured.
     */
    @Value("${server.undertow.worker-threads}")
    private int workerThreads;

    private final TalrevexServerProperties talrevexServerProperties;

    private volatile ThreadPoolExecutor executor;

    public UndertowCustomizer(TalrevexServerProperties talrevexServerProperties) {
        super(UndertowServletWebServerFactory.class);
        this.talrevexServerProperties = talrevexServerProperties;
    }

    @Override
    public void customizeSpecified(UndertowServletWebServerFactory container) {
        // Core and max are both workerThreads, and with an unbounded LinkedBlockingQueue the pool
        // never grows past core, so excess requests wait: 200 threads and 250 concurrent requests
        // leave 50 queued.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(workerThreads, workerThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("undertow-exec", true)) {
            @Override
            public void execute(Runnable command) {
                // An existing MonitorRunnable passes through, so a task entering twice keeps its
                // first submit time.
                super.execute(command instanceof MonitorRunnable ? command : new MonitorRunnable(command));
            }
        };
        // Core threads also end after 60 idle seconds, so an idle server keeps no request threads
        // alive.
        pool.allowCoreThreadTimeOut(true);
        container.addDeploymentInfoCustomizers(deploymentInfo -> deploymentInfo.setExecutor(pool));
        executor = pool;
        failFastToHttpExecutor(pool);
    }

    @Override
    public void shutdownGracefully() {
        ThreadPoolExecutor pool = executor;
        if (pool != null) {
            pool.shutdown();
        }
    }
}
