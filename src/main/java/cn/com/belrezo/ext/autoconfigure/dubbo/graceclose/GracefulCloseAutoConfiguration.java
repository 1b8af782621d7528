/*
 * Sleeps for a configured number of seconds during Spring shutdown so that external health checks
 * can notice the closing instance, then runs Dubbo's shutdown hook if Dubbo is on the classpath. A
 * DevTools listener sets a shared static volatile flag when a classpath change needs a restart,
 * and each context refresh clears it. While the flag is set, stop skips both the wait and the
 * Dubbo cleanup. The bean takes its wait from a property, and the wait drops to zero when a test
 * bootstrapper property reads "true".
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.config.DubboShutdownHook;
import org.apache.dubbo.config.deploy.DefaultApplicationDeployer;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.devtools.classpath.ClassPathChangedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
public class GracefulCloseAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseAutoConfiguration.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Defaults to 6 when the property is unset; this is the number of seconds stop sleeps.
     */
    @Value("${talrevex.graceclose.wait.seconds:6}")
    private int graceCloseWaitSeconds;

    /**
     * Loaded only when DevTools' ClassPathChangedEvent class is present, so applications without
     * DevTools never register this listener.
     */
    @Configuration
    @ConditionalOnClass(ClassPathChangedEvent.class)
    static class GracefulCloseDevToolsConfiguration {

        @EventListener
        @Order(Ordered.HIGHEST_PRECEDENCE)
        public void onClassPathChanged(ClassPathChangedEvent event) {
            // Only changes that need a restart set the flag, so restart-free changes still get the
            // full graceful stop.
            if (event.isRestartRequired()) {
                GracefulCloseLifeCycle.isDevToolRestarting = true;
            }
        }
    }

    @EventListener
    public void onClassPathChanged(ContextRefreshedEvent event) {
        // Runs on every refresh, including the one after a DevTools restart, so later normal
        // shutdowns wait again.
        GracefulCloseLifeCycle.isDevToolRestarting = false;
    }

    @Bean
    public GracefulCloseLifeCycle gracefulCloseLifeCycle() {
        int sleepSeconds = graceCloseWaitSeconds;
        String isInUnitTest = applicationContext.getEnvironment().getProperty("org.springframework.boot.test.context.SpringBootTestContextBootstrapper");
        // For example, with the default of 6, a test context gets new GracefulCloseLifeCycle(0),
        // and stop does not block.
        if ("true".equals(isInUnitTest)) {
            sleepSeconds = 0;
        }
        return new GracefulCloseLifeCycle(sleepSeconds);
    }

    public static class GracefulCloseLifeCycle extends EarlyClose {

        private final int sleepSeconds;

        /**
         * Static and volatile because the listeners write it and stop reads it, possibly on
         * another thread.
         */
        protected static volatile boolean isDevToolRestarting = false;


        public GracefulCloseLifeCycle(int sleepSeconds) {
            this.sleepSeconds = sleepSeconds;
        }

        @Override
        public void stop() {
            // Raises this class's logback logger to INFO so the shutdown messages below are
            // printed.
            if (!logger.isInfoEnabled()) {
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                loggerContext.getLogger(GracefulCloseAutoConfiguration.class).setLevel(Level.INFO);
            }

            if (isDevToolRestarting) {
                logger.info("detect devtools is restarting, close immediately");
                return;
            }

            logger.info("sleep {} seconds to wait nginx/ribbon check", sleepSeconds);
            try {
                TimeUnit.SECONDS.sleep(sleepSeconds);
            } catch (InterruptedException e) {
                // Restores the interrupt status; shutdown then goes on to the Dubbo cleanup.
                Thread.currentThread().interrupt();
            }

            try {
                //当应用未使用dubbo时，初始化下面的类将报出异常，此处只是为了判断依赖中是否存在dubbo
                Class.forName("org.apache.dubbo.config.DubboShutdownHook");

                logger.info("clean up dubbo");
                // The application's hook is read from the deployer's private field by reflection, so a
                // dubbo release that renames or drops this field fails here and is logged by the
                // catch below instead of stopping shutdown.
                Field field = DefaultApplicationDeployer.class.getDeclaredField("dubboShutdownHook");
                field.setAccessible(true);
                DubboShutdownHook hook = (DubboShutdownHook) field.get(ApplicationModel.defaultModel().getDeployer());
                hook.run();
            } catch (ClassNotFoundException | ExceptionInInitializerError ignore) {
            } catch (Throwable e) {
                // Any other failure, such as a missing field or failed cast, is logged and stop
                // returns normally.
                logger.error(e.getMessage(), e);
            }

        }

        @Override
        public int getPhase() {
            return -1;
        }

    }

}
