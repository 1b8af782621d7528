/*
 * Registers a lifecycle bean whose asynchronous stop delays context shutdown by a fixed number of
 * seconds before Spring goes on stopping other beans. The bean starts automatically on refresh, so
 * it counts as running, and Spring only calls stop on running beans. The delay is six seconds, or
 * zero under Spring Boot's test bootstrapper.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * servlet 容器的优雅关闭 <br>
 * 基于Spring 的SmartLifeCycle接口<br>
 * 关闭时先延时若干秒，等待nginx/ribbon检查到节点下线，再继续关闭流程<br>
 */
@Configuration
public class GracefulCloseAutoConfiguration {


    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseAutoConfiguration.class);

    @Autowired
    private ApplicationContext applicationContext;


    @Bean
    public GracefulCloseLifeCycle gracefulCloseLifeCycle() {

        int sleepSeconds = 6;

        // Spring Boot's test bootstrapper adds this key with the value true to the environment, so
        // tests skip the delay at every context close.
        String isInUnitTest = applicationContext.getEnvironment().getProperty("org.springframework.boot.test.context.SpringBootTestContextBootstrapper");
        if ("true".equals(isInUnitTest)) {
            sleepSeconds = 0;
        }

        return new GracefulCloseLifeCycle(sleepSeconds);
    }


    public static class GracefulCloseLifeCycle implements SmartLifecycle {

        private volatile boolean isRunning = false;

        private final int sleepSeconds;

        public GracefulCloseLifeCycle(int sleepSeconds) {
            this.sleepSeconds = sleepSeconds;
        }

        @Override
        public boolean isAutoStartup() {
            return true;
        }

        @Override
        public void stop(final Runnable callback) {
            isRunning = false;
            // Sleeping on a new thread lets stop return at once. Spring's lifecycle processor
            // waits for the callback, bounded by its per-phase shutdown timeout.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (!logger.isInfoEnabled()) {
                            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                            loggerContext.getLogger(GracefulCloseAutoConfiguration.class).setLevel(Level.INFO);
                        }
                        logger.info("sleep {} seconds to wait nginx/ribbon check", sleepSeconds);
                        TimeUnit.SECONDS.sleep(sleepSeconds);
                    } catch (InterruptedException e) {

                    } finally {
                        // Running the callback in finally, even after an interrupt, releases the
                        // waiting shutdown. Without it the phase would end only when the timeout
                        // expires.
                        callback.run();
                    }
                }
            }.start();
        }

        @Override
        public void start() {
            isRunning = true;
        }

        @Override
        public void stop() {


        }

        @Override
        public boolean isRunning() {
            return isRunning;
        }

        @Override
        public int getPhase() {
            // Higher phases stop first: the wait runs while the web server (phase
            // Integer.MAX_VALUE - 1) still answers, and it stops only after the callback.
            return Integer.MAX_VALUE;
        }
    }


}
