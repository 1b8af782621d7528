/*
 * Takes over JVM shutdown for an embedded web application once Spring Boot reports that startup
 * finished. By reflection it strips most hooks from the JDK's private shutdown hook registry,
 * keeping a few named ones. It then registers one hook that runs these steps in a fixed order:
 * fail the monitor check, shut down the Eureka client, destroy Dubbo protocols, close the Spring
 * context, then stop logback. At startup it also replaces Spring's banner with its own, printed
 * once per JVM.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.web.BootMonitorCheckFilter;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * servlet 容器的优雅关闭 <br>
 * 基于Boot 的SpringApplicationRunListener接口<br>
 * 关闭时：<br>
 * 1、将 /monitor/check 设为失败 <br>
 * 2、注销eureka、清理dubbo  <br>
 * 3、关闭spring容器  <br>
 * 启动完成后移除大部分已注册的shutdownHook，改由此处注册的shutdownHook按上述顺序关闭<br>
 */
public class GracefulCloseRunListener implements SpringApplicationRunListener {

    private static final Logger logger = LoggerFactory.getLogger(GracefulCloseRunListener.class);

    private SpringApplication application;

    /**
     * Static so the banner prints once per JVM, even when several SpringApplication runs each
     * build their own listener.
     */
    private static boolean startingCalled = false;

    public GracefulCloseRunListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    public void started() {
    }

    /**
     * 只在第一次调用时打印启动banner
     */
    @Override
    public void starting() {
        if (!startingCalled) {
            startingCalled = true;
            // Spring's banner is switched off before the custom one prints, so two banners never
            // appear.
            application.setBannerMode(Banner.Mode.OFF);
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
    public void finished(final ConfigurableApplicationContext context, Throwable exception) {
        // With no context there is nothing for the hook to close.
        if (context == null) {
            return;
        }
        //如果是Web容器在启动的时候要注册一个自己的shutdownHook
        if (context instanceof EmbeddedWebApplicationContext) {
            try {

                //通过反射获取shutdownHooks
                Class clazz = Class.forName("java.lang.ApplicationShutdownHooks");
                Field field = clazz.getDeclaredField("hooks");
                field.setAccessible(true);
                // The static map is keyed by hook thread. Removing a key means that thread never
                // runs at shutdown, and this includes the hook Spring's context registers to close
                // itself. Closing then happens only through the hook added below.
                final IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) field.get(null);

                //去掉不应该执行的shutdownHook
                List<Thread> keys2remove = new ArrayList<Thread>();
                for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
                    String hookClassName = entry.getKey().getClass().getName();

                    //如果此时取出来的shutdownhook不是这几个，那就去掉它，不让他执行：
                    if (!hookClassName.equals("java.util.logging.LogManager$Cleaner")    //jdk logging
                            && !hookClassName.equals("org.unidal.helper.Threads$Manager$1")      //CAT
                            && !hookClassName.startsWith("org.jacoco.agent.rt")         //jacoco 代码覆盖率测试
                            && !hookClassName.startsWith("org.quartz")
                            ) {
                        logger.debug("remove shotdownhook:{}", entry.getKey().getClass().getName());
                        keys2remove.add(entry.getKey());
                    }
                }
                for (Thread t : keys2remove) {
                    //遍历结束后再移除，避免遍历时修改map
                    hooks.remove(t);
                }

                //注册
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {

                        long start = System.currentTimeMillis();

                        // When this class's logger is quieter than INFO it is raised to INFO, so
                        // the shutdown steps always reach the log. The cast assumes logback is the
                        // SLF4J backend.
                        if (!logger.isInfoEnabled()) {
                            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                            loggerContext.getLogger(GracefulCloseRunListener.class).setLevel(Level.INFO);
                        }
                        logger.info("begin to shutdown server...");
                        // 将/monitor/check检查设为失败
                        logger.info("disable /monitor/check");
                        // The check goes down before Eureka, Dubbo or Spring are touched, so the
                        // node is marked out while it still serves.
                        BootMonitorCheckFilter.setInService(false);

                        try {
                            // The class probe makes a project without Eureka skip this step
                            // through ClassNotFoundException. A project that has the library but
                            // no client bean skips it through NoSuchBeanDefinitionException.
                            Class.forName("com.netflix.discovery.EurekaClient");
                            EurekaClient eurekaClient = context.getBean(EurekaClient.class);
                            if (eurekaClient != null) {
                                logger.info("unregister from eureka-server");
                                eurekaClient.shutdown();
                            }
                        } catch (NoSuchBeanDefinitionException ignore) {
                        } catch (ClassNotFoundException ignore) {
                        }

                        try {
                            Class.forName("com.alibaba.dubbo.config.ProtocolConfig");
                            logger.info("clean up dubbo");
                            ProtocolConfig.destroyAll();
                        } catch (ClassNotFoundException | ExceptionInInitializerError ignore) {
                            logger.info("该项目没有引入dubbo，不会执行dubbo清理");
                        } catch (Throwable e) {
                            logger.error(e.getMessage(), e);
                        }
                        logger.info("clean up spring");
                        try {
                            // Closing the context stops its lifecycle beans, so a registered
                            // GracefulCloseLifeCycle makes this call wait out its delay.
                            context.close();
                        } catch (Throwable e) {
                            logger.error(e.getMessage(), e);
                        }
                        long period = System.currentTimeMillis() - start;
                        logger.info("shutdown server finished successfully，cost：{} ms", period);

                        //最后关掉logback
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        loggerContext.stop();

                    }
                });
            } catch (IllegalStateException e) {
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
