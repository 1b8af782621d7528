/*
 * Prints a custom banner once per JVM as the application starts. Once an embedded web context has
 * finished starting, it logs the home page URL and replaces the JVM's shutdown hooks with a single
 * hook of its own. It finds those hooks by reading the JDK's private hook map through reflection
 * and keeps only a few listed hook classes. The new hook tears the service down in a fixed order:
 * it takes the health check out of service, deregisters from Eureka, destroys Dubbo protocols,
 * closes the Spring context and finally stops logback.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.Level;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.web.BootMonitorCheckFilter;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.ttl.threadpool.TtlExecutors;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 优雅的关闭
 */
public class GracefulCloseRunListener implements SpringApplicationRunListener {
    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseRunListener.class);

    private SpringApplication application;
    /**
     * Static, so the banner is printed only on the first starting() call in the JVM, even when
     * another SpringApplication run creates a new listener instance.
     */
    private static boolean startingCalled = false;


    /**
     * Create a new {@link SpringApplicationRunListener} instance.
     *
     * @param application the current application
     * @param args        the arguments passed to the {@link SpringApplication#run(String...)}
     *                    method
     */
    public GracefulCloseRunListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    @Override
    public void started() {
    }

    @Override
    public void starting() {
        // Set in starting(), the earliest callback, so the property already exists before the
        // embedded Tomcat connector is created and reads it.
        System.setProperty("org.apache.catalina.connector.RECYCLE_FACADES", "true");

        if (!startingCalled) {
            startingCalled = true;
            // Turning Spring's banner off keeps it from printing a second banner after the custom
            // one.
            this.application.setBannerMode(Banner.Mode.OFF);
            new BelreZoBanner().printBanner(System.out);
        }
    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
    }

    @Override
    public void finished(ConfigurableApplicationContext context, Throwable exception) {
        // A null context fails the instanceof test as well, so failed starts and non-web runs keep
        // the JVM's hooks untouched.
        if (context != null && context instanceof EmbeddedWebApplicationContext) {
            this.printHomePageUrl(context);


            try {
                // The JDK keeps registered shutdown hooks in a private static IdentityHashMap
                // keyed by the hook thread, so reflection is the only way to list or remove them.
                Class clazz = Class.forName("java.lang.ApplicationShutdownHooks");
                Field field = clazz.getDeclaredField("hooks");
                field.setAccessible(true);
                IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) field.get(null);
                List<Thread> keys2remove = new ArrayList<>();

                // Hooks are kept or removed by the class name of their thread. For example, a
                // thread whose class starts with "org.quartz" is kept, while an anonymous Thread
                // subclass from any other library is removed.
                for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
                    String hookClassName = entry.getKey().getClass().getName();
                    if (!hookClassName.equals("java.util.logging.LogManager$Cleaner") &&
                            !hookClassName.equals("org.unidal.helper.Threads$Manager$1") &&
                            !hookClassName.startsWith("org.jacoco.agent.rt")&&
                            !hookClassName.startsWith("org.quartz")
                            ) {
                        logger.debug("remove shotdownhook:{}", hookClassName);
                        keys2remove.add(entry.getKey());
                    }
                }

                // Removal happens in a second loop because changing the map while iterating its
                // entrySet would throw ConcurrentModificationException.
                for (Thread t : keys2remove) {
                    hooks.remove(t);
                }

                // The new hook is registered only after the stripping, so it cannot remove itself.
                // Runtime.addShutdownHook throws IllegalStateException if the JVM is already
                // shutting down, and the catch below ignores that case.
                this.addShutDownHook(context);
            } catch (IllegalStateException e) {
                //忽略
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private void addShutDownHook(final ConfigurableApplicationContext context) {

        Runtime.getRuntime().addShutdownHook(new Thread("ShutDownThread") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();

                // The hook is about to log its progress, so if this class's logger is below INFO
                // it is raised to INFO. The casts assume logback is the SLF4J binding.
                if (!logger.isInfoEnabled()) {
                    ch.qos.logback.classic.LoggerContext loggerContext = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
                    ch.qos.logback.classic.Logger logger1 = loggerContext.getLogger(GracefulCloseRunListener.class);
                    logger1.setLevel(Level.INFO);
                }

                logger.info("begin to shutdown server...");
                logger.info("disable /monitor/check");
                // The monitor check is switched off before anything else is torn down, so health
                // checks already report the instance as out of service while shutdown runs.
                BootMonitorCheckFilter.setInService(false);

                try {
                    // The class lookup comes first, so a missing Eureka dependency ends in a
                    // swallowed ClassNotFoundException. If the class exists but no client bean is
                    // defined, the NoSuchBeanDefinitionException is swallowed too.
                    Class.forName("com.netflix.discovery.EurekaClient");
                    EurekaClient eurekaClient = context.getBean(EurekaClient.class);
                    if (eurekaClient != null) {
                        logger.info("unregister from eureka-server");
                        eurekaClient.shutdown();
                    }

                } catch (NoSuchBeanDefinitionException | ClassNotFoundException e) {
                }

                try {
                    // The same guard is used for Dubbo. A missing class or a failed static
                    // initializer is ignored, and any other failure is logged without stopping the
                    // remaining steps.
                    Class.forName("com.alibaba.dubbo.config.ProtocolConfig");

                    logger.info("clean up dubbo");
                    ProtocolConfig.destroyAll();
                } catch (ClassNotFoundException | ExceptionInInitializerError e) {
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }

                SimpleApplicationEventMulticaster multicaster = context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME, SimpleApplicationEventMulticaster.class);

                if (multicaster != null) {
                    // The multicaster gets a TTL-wrapped executor, so events published during
                    // close() are dispatched on pool threads and still carry transmittable
                    // thread-local values. Because the queue is unbounded, the pool stays at its
                    // single core thread.
                    multicaster.setTaskExecutor(TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(1, 5,
                            10, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory("spring-event-multicaster-"))));
                }


                logger.info("clean up spring");
                try {
                    // Closing the context runs bean destroy methods, including close() on the
                    // shared httpClient bean. Failures are logged so that the timing line and the
                    // logback stop still run.
                    context.close();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }

                long period = System.currentTimeMillis() - start;
                logger.info("shutdown server finished successfully，cost：{} ms, bye bye...", period);

                //停止logback
                ch.qos.logback.classic.LoggerContext loggerContext = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
                // Logback is stopped last so that every message above, including the finish line,
                // is written before the appenders shut down.
                loggerContext.stop();
            }
        });
    }

    private void printHomePageUrl(ConfigurableApplicationContext context) {
        // The main class's logger is forced to INFO so the URL line below is always printed.
        Class<?> mainApplicationClass = application.getMainApplicationClass();
        ch.qos.logback.classic.Logger mainLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(mainApplicationClass);
        mainLogger.setLevel(Level.INFO);

        String port = context.getEnvironment().getProperty("server.port");
        String contextPath = context.getEnvironment().getProperty("server.context-path");
        if (StringUtils.isBlank(contextPath)) {
            contextPath = context.getEnvironment().getProperty("server.contextPath");
        }
        contextPath = StringUtils.trimToEmpty(contextPath);
        String profile = context.getEnvironment().getProperty("spring.profiles.active");
        mainLogger.info("current profile:{}, home page: http://localhost:{}{}", profile, port, contextPath);
    }


}
