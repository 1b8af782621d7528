/*
 * Sets JVM properties and prints a custom banner once when a Spring Boot application starts, and,
 * for servlet or reactive web contexts, takes over JVM shutdown. Once the context has started it
 * removes most registered JVM shutdown hooks through reflection and adds one hook of its own. That
 * hook runs the shutdown steps in a fixed order: publish a closing event, mark the server out of
 * service, unregister from Eureka, switch event dispatch to a thread pool, close the context, then
 * stop logback.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.talrevex.boot.event.ContextClosingEvent;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.web.ServerStatusHolder;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.web.reactive.context.ReactiveWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class GracefulCloseRunListener implements SpringApplicationRunListener {

	private static final Logger logger = LoggerFactory.getLogger(GracefulCloseRunListener.class);

	private SpringApplication application;
	/**
	 * Static, so the banner is printed once per JVM even if several applications run this
	 * listener.
	 */
	private static boolean startingCalled = false;

	/**
	 * Spring Boot creates run listeners through this two-argument constructor; the arguments are
	 * not used.
	 */
	public GracefulCloseRunListener(SpringApplication application, String[] args) {
		this.application = application;
	}

	public void started() {
	}

	@Override
	public void starting() {
		//开启tomcat请求门面对象的回收
		System.setProperty("org.apache.catalina.connector.RECYCLE_FACADES", "true");
		//开启fastjson的安全模式
		System.setProperty("fastjson.parser.safeMode", "true");
		//打印banner
		if (!startingCalled) {
			startingCalled = true;
			// Spring's own banner is turned off so that only the custom banner appears.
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

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void started(ConfigurableApplicationContext context) {
		// Non-web contexts keep the default JVM shutdown behaviour.
		if (context == null || !(context instanceof GenericWebApplicationContext || context instanceof ReactiveWebApplicationContext)) {
			return;
		}
		try {
			// The JDK keeps registered hooks in a private static map in this class; reading it
			// reflectively is the only way to remove hooks registered by other code.
			Class clazz = Class.forName("java.lang.ApplicationShutdownHooks");
			Field field = clazz.getDeclaredField("hooks");
			field.setAccessible(true);

			IdentityHashMap<Thread, Thread> hooks = (IdentityHashMap<Thread, Thread>) field.get(null);

			// Keys are collected first and removed after the loop, because removing entries while
			// iterating the map would throw ConcurrentModificationException.
			List<Thread> keys2remove = new ArrayList<>();
			if (hooks == null) {
				return;
			}
			for (Map.Entry<Thread, Thread> entry : hooks.entrySet()) {
				String hookClassName = entry.getKey().getClass().getName();
				//以下几个shutdownhook保留，其余的全部移除
				if (hookClassName.equals("java.util.logging.LogManager$Cleaner")
						|| hookClassName.equals("org.unidal.helper.Threads$Manager$1")
						|| hookClassName.startsWith("org.jacoco.agent.rt")
						|| hookClassName.startsWith("org.quartz")) {
					//nothing
				} else {
					logger.debug("remove shotdownhook:{}", hookClassName);
					keys2remove.add(entry.getKey());
				}
			}
			for (Thread t : keys2remove) {
				hooks.remove(t);
			}
			// The replacement hook is added only after the others are removed, so it is not
			// removed itself.
			addShutDownHook(context);
		} catch (IllegalStateException illegalStateException) {
			//nothing
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	//动态加一个shutdownhook
	private void addShutDownHook(final ConfigurableApplicationContext context) {
		Runtime.getRuntime().addShutdownHook(new Thread("ShutDownThread") {
			@Override
			public void run() {
				final long start = System.currentTimeMillis();
				// Raises this class's logger to INFO so the shutdown progress is logged even when
				// INFO is disabled.
				if (!logger.isInfoEnabled()) {
					LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
					loggerContext.getLogger(GracefulCloseRunListener.class).setLevel(Level.INFO);
				}
				logger.info("begin to shutdown server...");

				context.publishEvent(new ContextClosingEvent(context));

				logger.info("disable /monitor/check");
				// Marks the server out of service so the health check starts failing before the
				// context is closed.
				ServerStatusHolder.setInService(false);

				//如果有EurekaClient就做下线操作
				try {
					// Throws ClassNotFoundException when Eureka is not on the classpath, so
					// getBean is never reached in that case.
					Class.forName("com.netflix.discovery.EurekaClient");
					EurekaClient eurekaClient = context.getBean(EurekaClient.class);
					if (eurekaClient != null) {
						logger.info("unregister from eureka-server");
						eurekaClient.shutdown();
					}
				} catch (NoSuchBeanDefinitionException | ClassNotFoundException | NoClassDefFoundError e) {
					logger.warn("unregister from eureka-server failed", e);
				}

				//关闭期间改为通过线程池异步派发事件
				SimpleApplicationEventMulticaster multicaster = context.getBean("applicationEventMulticaster", SimpleApplicationEventMulticaster.class);
				// Listeners that run during close are dispatched on this pool instead of the
				// closing thread; the TTL wrapper passes TransmittableThreadLocal values on to the
				// pool's tasks.
				if ( multicaster != null) {
					multicaster.setTaskExecutor(TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(1, 5, 10, TimeUnit.SECONDS,
							new LinkedBlockingQueue(), new NamedThreadFactory("spring-event-multicaster-"))));
				}

				try {
					// Throwable is caught so that the timing log and the logback shutdown below
					// still run.
					context.close();
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}

				long period = System.currentTimeMillis() - start;
				logger.info("shutdown server finished successfully，cost：{} ms, bye bye...", period);

				LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
				// Stopping logback last lets the final message above be written before the
				// appenders are stopped.
				loggerContext.stop();
			}
		});
	}

	@Override
	public void running(ConfigurableApplicationContext context) {
	}

	@Override
	public void failed(ConfigurableApplicationContext context, Throwable exception) {
	}


}
