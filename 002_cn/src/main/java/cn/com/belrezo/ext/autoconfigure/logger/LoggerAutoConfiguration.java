/*
 * Reshapes the running logback setup on the first Spring context refresh, through several
 * ContextRefreshedEvent listeners that each set a flag so their work runs one time. One listener
 * wraps the file appenders attached directly to loggers in cached AsyncAppenders and adds size,
 * thread-name, deny and optional CAT count filters. Another collects file appenders, including
 * those inside async wrappers, and flushes their streams on a five-second daemon timer, which
 * matters because the wrapping turns immediate flushing off. Others load an optional flow-replay
 * logback file, force levels on fixed loggers and attach Kafka appenders built from properties,
 * while a last handler toggles NonRefreshLogbackLoggingSystem cleanup around refresh and close.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.RibbonCustomAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.hazelcast.EurekaOneDiscoveryStrategy;
import cn.com.belrezo.ext.autoconfigure.logger.filter.CatLoggerCountFilter;
import cn.com.belrezo.ext.autoconfigure.logger.filter.DenyFilter;
import cn.com.belrezo.ext.autoconfigure.logger.filter.LoggerSizeFilter;
import cn.com.belrezo.ext.autoconfigure.logger.filter.ThreadNameFilter;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppender;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppenderProperties;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.EndpointId;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.diagnostics.LoggingFailureAnalysisReporter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * Loaded only when logback's LoggerContext class is present; the listeners cast the SLF4J logger
 * factory to LoggerContext, which holds only when logback is the active binding.
 */
@Configuration
@ConditionalOnClass(LoggerContext.class)
public class LoggerAutoConfiguration {
	/**
	 * Shared by the nested listeners; inside their catch blocks the name resolves to this field
	 * because the local loggers of the same name are out of scope there.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);
	/**
	 * Matched as a substring of the configured file path, so both "logs/application.log" and
	 * "logs/my-application.log" count as application log files.
	 */
	private static final String APPLICATION_LOG = "application.log";

	/**
	 * flow replay appender
	 *
	 * @return listener
	 */
	@Bean
	@ConditionalOnResource(resources = "classpath:logback/flowreplay-logback.xml")
	public ApplicationListener FlowReplayAppenderConfiguration() {
		// Later refresh events are ignored through the flag, so the replay config is loaded and
		// the appenders attached a single time.
		return new ApplicationListener<ContextRefreshedEvent>() {
			private boolean flag = true;

			@Override
			public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
				if (flag) {
				    try {
					LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
					// The context is not reset before configuring, so the flow-replay file is
					// layered on top of the loggers and appenders that already exist.
					JoranConfigurator configurator = new JoranConfigurator();
					configurator.setContext(loggerContext);
					// load flow replay config file
					configurator.doConfigure(new ClassPathResource("/logback/flowreplay-logback.xml").getInputStream());
					// add appender to ROOT
					ch.qos.logback.classic.Logger logger = loggerContext.getLogger("ROOT");
					// The appender names and the record_log and replay_log loggers must match what
					// the flow-replay XML defines, since the appenders are looked up on those
					// loggers after loading.
					Appender recordAppender = loggerContext.getLogger("record_log").getAppender("ASYNC_RECORD_APPENDER");
					// Attaching to ROOT lets events from any additive logger reach the record
					// appender as well as the appenders of their own logger.
					logger.addAppender(recordAppender);
					if (FlowReplayUtils.isReplayEnv()) {
						Appender replayAppender = loggerContext.getLogger("replay_log").getAppender("ASYNC_REPLAY_APPENDER");
						logger.addAppender(replayAppender);
						//remove other appender with application.log file
						removeApplicationLogAppender(loggerContext.getLoggerList());
					}
				    }catch (Exception e){
				    	logger.error(e.getMessage(),e);
				    }
					// Set after the try block, so a failed load is logged once and never retried
					// on later refreshes.
					flag = false;
				}
			}

			// Scans each logger's own appenders and picks file appenders writing an
			// application.log path, plus any AsyncAppender with such a file child; detaching waits
			// until the scan ends so the appender list is not changed while it is iterated.
			private void removeApplicationLogAppender(List<ch.qos.logback.classic.Logger> loggers) {
				for (ch.qos.logback.classic.Logger logger : loggers) {
					Iterator<Appender<ILoggingEvent>> iter = logger.iteratorForAppenders();
					List<Appender<ILoggingEvent>> appenders2Remove = new ArrayList<>();
					while (iter.hasNext()) {
						Appender<ILoggingEvent> appender = iter.next();
						if (appender instanceof FileAppender) {
							FileAppender fileAppender = (FileAppender) appender;
							if (fileAppender.getFile().contains(APPLICATION_LOG)) {
								appenders2Remove.add(fileAppender);
							}
						}
						if (appender instanceof AsyncAppender) {
							Iterator<Appender<ILoggingEvent>> iterator = ((AsyncAppender) appender).iteratorForAppenders();
							while (iterator.hasNext()) {
								Appender<ILoggingEvent> childAsyncAppender = iterator.next();
								if (childAsyncAppender instanceof FileAppender) {
									FileAppender childAsyncFileAppender = (FileAppender) childAsyncAppender;
									if (childAsyncFileAppender.getFile().contains(APPLICATION_LOG)) {
										// The wrapper itself is queued rather than its child, so
										// the whole async chain is removed from the logger; if two
										// children match, the wrapper is queued twice and the
										// second detach finds nothing to remove.
										appenders2Remove.add(appender);
									}
								}
							}
						}
					}
					for (Appender<ILoggingEvent> syncAppender : appenders2Remove) {
						logger.detachAppender(syncAppender);
					}
				}
			}
		};
	}


	/**
	 * add slf4j logback log flusher
	 *
	 * @return listener
	 */
	@Bean
	public ApplicationListener talrevexLogbackFlusher() {
		return new TalrevexLogbackFlusher();
	}


	/**
	 * 定时刷新所有文件appender的输出流
	 */
	private static class TalrevexLogbackFlusher implements ApplicationListener<ContextRefreshedEvent> {
		/**
		 * Daemon timer thread, so it does not keep the JVM alive at shutdown.
		 */
		private Timer timer = new Timer("logback-flusher", true);
		/**
		 * Filled by the event thread and read by the timer thread, hence the synchronized wrapper.
		 */
		private Set<FileAppender> fileAppendersNeedFlush = Collections.synchronizedSet(new HashSet<>());
		/**
		 * Flush period and first delay are both 5000 ms, so buffered file output appears at most
		 * about five seconds late.
		 */
		private static final int intevalPeriod = 5 * 1000;
		private static final int timeDelay = 5 * 1000;
		private boolean flag = true;

		/**
		 * Each tick flushes the collected appenders' streams; appenders without a stream yet are
		 * skipped, and an IOException on one stream is logged while the rest still get flushed.
		 */
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				fileAppendersNeedFlush.stream().map(fileAppender -> fileAppender.getOutputStream())
						.filter(o -> o != null)
						.forEach(outputStream -> {
							try {
								outputStream.flush();
							} catch (IOException e) {
								logger.error(e.getMessage(), e);
							}
						});
			}
		};

		@Override
		public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
			if (!flag) return;
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
			for (ch.qos.logback.classic.Logger logger : loggers) {
				Iterator<Appender<ILoggingEvent>> iter = logger.iteratorForAppenders();
				while (iter.hasNext()) {
					Appender<ILoggingEvent> appender = iter.next();
					// Only the first child of an async wrapper is checked; an empty wrapper stays
					// as the AsyncAppender itself and is then skipped by the FileAppender test.
					if (appender instanceof AsyncAppender) {
						AsyncAppender asyncAppender = (AsyncAppender) appender;
						Iterator<Appender<ILoggingEvent>> iteratorForAppenders = asyncAppender.iteratorForAppenders();
						if(iteratorForAppenders.hasNext()){
							appender = iteratorForAppenders.next();
						}
					}
					if (appender instanceof FileAppender) {
						FileAppender fileAppender = (FileAppender) appender;
						fileAppendersNeedFlush.add(fileAppender);
					}
				}
			}
			// Scheduled once; the flag matters because Timer.schedule throws IllegalStateException
			// if the same TimerTask is scheduled a second time.
			timer.schedule(timerTask, timeDelay, intevalPeriod);
			flag = false;
		}
	}


	/**
	 * logger level changer
	 *
	 * @return listener
	 */
	@Bean
	public ApplicationListener loggerLevelChangerApplicationListener() {
		return new ApplicationListener<ContextRefreshedEvent>() {
			private boolean flag = true;
			// Logger names mapped to forced levels; the repeated
			// TalrevexEurekaAutoServiceRegistration key simply overwrites itself with the same
			// INFO level.
			private Map<String, Level> loggerNames = Maps.newHashMap();

			{
				loggerNames.put("ShardingSphere-SQL", Level.INFO);
				loggerNames.put("org.springframework.boot.actuate.health", Level.WARN);
				loggerNames.put("org.springframework.cloud", Level.WARN);
				loggerNames.put("com.hazelcast.internal.cluster.ClusterService", Level.ERROR);
				loggerNames.put(LoggingFailureAnalysisReporter.class.getName(), Level.DEBUG);
				loggerNames.put(TalrevexEurekaAutoServiceRegistration.class.getName(), Level.INFO);
				loggerNames.put(RibbonCustomAutoConfiguration.class.getName(), Level.INFO);
				loggerNames.put("io.lettuce", Level.INFO);
				//hazelcast
				loggerNames.put(EurekaOneDiscoveryStrategy.class.getName(), Level.INFO);
				loggerNames.put(TalrevexEurekaAutoServiceRegistration.class.getName(), Level.INFO);

				loggerNames.put(EndpointId.class.getName(), Level.ERROR);
			}

			@Override
			public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
				if (flag) {
					for (Map.Entry<String, Level> entry : loggerNames.entrySet()) {
						// getLogger creates a logger that does not exist yet, so the level is in
						// place before that logger is first used.
						ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(entry.getKey());
						logger.setLevel(entry.getValue());
					}
					flag = false;
				}
			}
		};
	}


	/**
	 * Sync2AsynAppenderInitListener
	 *
	 * @return listener
	 */
	@Bean
	public ApplicationListener asyncLoggerConfiguar() {
		return new AsyncLoggerConfiguarListener();
	}

	@Bean
	public LoggerSizeFilter loggerSizeFilter (){
		return new LoggerSizeFilter();
	}


	/**
	 * logback async appender
	 */
	private static class AsyncLoggerConfiguarListener implements ApplicationListener<ContextRefreshedEvent> {
		private boolean flag = true;
		/**
		 * cache AsyncAppender
		 */
		private Map<FileAppender, AsyncAppender> syncAppender2asyncAppenderCachedMap = new HashMap<>();
		/**
		 * Sets remove duplicates, so an appender seen on several loggers gets its filters added
		 * once.
		 */
		private Set<FileAppender> fileAppenders = Sets.newHashSet();
		private Set<ConsoleAppender> consoleAppenders = Sets.newHashSet();
		/**
		 * Async wrappers already present in the config; membership decides whether caller data and
		 * the thread-name filter still need setting up.
		 */
		private Set<AsyncAppender> asyncAppenders = Sets.newHashSet();

		@Resource
		LoggerSizeFilter loggerSizeFilter;

		@Override
		public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
			if (!flag) return;
			try {
				LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
				List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
				for (ch.qos.logback.classic.Logger logger : loggers) {
					switchLogAppend2Async(logger);
				}

				// 增加所有文件appender过滤器
				for (FileAppender fileAppender : fileAppenders) {
					// The filter sits on the file appender itself, so it applies whether events
					// arrive directly or through an async wrapper.
					fileAppender.addFilter(loggerSizeFilter);
				}

				// 增加所有consoleAppender过滤器
				for (ConsoleAppender consoleAppender : consoleAppenders) {
					consoleAppender.addFilter(new ThreadNameFilter());
					if (SpringBootUtils.isJarInJarMode()) {
						consoleAppender.addFilter(new DenyFilter());
					}
				}
				// When CatUtils reports its class present, each file appender gets a count filter
				// keyed by its own file path.
				if (CatUtils.isCatClassExists()) {
					//增加文件appender的CAT统计
					for (FileAppender fileAppender : fileAppenders) {
						fileAppender.addFilter(new CatLoggerCountFilter(fileAppender.getFile()));
					}
				}
				//help gc
				this.syncAppender2asyncAppenderCachedMap = null;
			}catch (Exception e){
				logger.error(e.getMessage(),e);
			}
			// Set even after an exception, so partial setup is never retried.
			flag = false;
		}

		/**
		 * Direct file appenders are swapped for their cached async wrappers, console appenders
		 * stay synchronous and are only recorded, and existing async wrappers have their file
		 * children recorded; detaching and attaching wait until the scan ends.
		 */
		private void switchLogAppend2Async(ch.qos.logback.classic.Logger log) {
			Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders();
			List<Appender<ILoggingEvent>> asyncAppenders2Add = new ArrayList<>();
			List<Appender<ILoggingEvent>> appenders2Remove = new ArrayList<>();

			while (iter.hasNext()) {
				Appender<ILoggingEvent> appender = iter.next();
				if (appender instanceof FileAppender) {
					FileAppender fileAppender = (FileAppender) appender;
					AsyncAppender asyncAppender = getCachedAsyncAppender(fileAppender);
					asyncAppenders2Add.add(asyncAppender);
					appenders2Remove.add(appender);
					//收集所有FileAppender
					fileAppenders.add(fileAppender);
				}
				if (appender instanceof ConsoleAppender) {
					ConsoleAppender consoleAppender = (ConsoleAppender) appender;
					consoleAppenders.add(consoleAppender);
				}
				if (appender instanceof AsyncAppender) {
					Iterator<Appender<ILoggingEvent>> iterator = ((AsyncAppender) appender).iteratorForAppenders();
					// With several file children, only the last one decides whether the wrapper
					// includes caller data.
					FileAppender fileAppender = null;
					while (iterator.hasNext()) {
						Appender<ILoggingEvent> childAsyncAppender = iterator.next();
						if (childAsyncAppender instanceof FileAppender) {
							fileAppenders.add((FileAppender) childAsyncAppender);
							fileAppender = (FileAppender) childAsyncAppender;
						}
					}
					// 收集所有AsyncAppender
					if (!asyncAppenders.contains(appender)) {// 去重复
						if (fileAppender != null) {
							setIncludeCallerData(fileAppender, (AsyncAppender) appender);
						}
						appender.addFilter(new ThreadNameFilter());
					}
					asyncAppenders.add((AsyncAppender) appender);
				}

			}

			for (Appender<ILoggingEvent> syncAppender : appenders2Remove) {
				log.detachAppender(syncAppender);
			}

			for (Appender<ILoggingEvent> asyncAppender : asyncAppenders2Add) {
				log.addAppender(asyncAppender);
			}
		}

		private AsyncAppender getCachedAsyncAppender(FileAppender fileAppender) {
			AsyncAppender asyncAppender = syncAppender2asyncAppenderCachedMap.get(fileAppender);
			if (asyncAppender == null) {
				asyncAppender = new AsyncAppender();
				asyncAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
				// A threshold of zero stops the wrapper from dropping TRACE, DEBUG and INFO events
				// as its 512-slot queue fills; callers wait for space instead.
				asyncAppender.setDiscardingThreshold(0);
				asyncAppender.setQueueSize(512);

				setIncludeCallerData(fileAppender, asyncAppender);

				asyncAppender.addFilter(new ThreadNameFilter());
				// For a file appender named FILE the wrapper is named BelreZoAutoAsync_FILE.
				asyncAppender.setName("BelreZoAutoAsync_" + fileAppender.getName());
				// The child must be attached before start, because an AsyncAppender with no
				// attached appenders reports an error and does not start.
				asyncAppender.addAppender(fileAppender);
				asyncAppender.start();

				syncAppender2asyncAppenderCachedMap.put(fileAppender, asyncAppender);
			}
			return asyncAppender;
		}

		/**
		 * Caller data must be captured on the logging thread, since the async worker cannot see
		 * the original stack; e.g. "%d %-5level %logger:%L - %msg" contains "%L" and turns it on,
		 * while "%d %-5level [%thread] %logger - %msg%n" leaves it off. Encoders that are not
		 * pattern based leave it off.
		 */
		private void setIncludeCallerData(FileAppender fileAppender, AsyncAppender asyncAppender) {
			boolean includeCallerData = false;
			Encoder encoder = fileAppender.getEncoder();
			if (encoder != null && encoder instanceof PatternLayoutEncoderBase) {
				PatternLayoutEncoderBase pencoder = (PatternLayoutEncoderBase) encoder;
				String pattern = pencoder.getPattern();
				//需要 %L,%line,%M,%method,%file,%F等打印文件名，行号等设置true
				if (pattern.contains("%L") || pattern.contains("%line") ||
						pattern.contains("%C") || pattern.contains("%class") ||
						pattern.contains("%M") || pattern.contains("%method") ||
						pattern.contains("%F") || pattern.contains("%file") ||
						pattern.contains("%caller")) {
					includeCallerData = true;
				}
			}
			//改个默认值
			fileAppender.setImmediateFlush(false);
			asyncAppender.setIncludeCallerData(includeCallerData);
		}
	}


	/**
	 * init KafkaAppender
	 */
	@Configuration
	@ConditionalOnClass(KafkaTemplate.class)
	@EnableConfigurationProperties(KafkaAppenderProperties.class)
	public static class KafkaAppenderConfiguration {

		@Autowired
		private KafkaAppenderProperties kafkaAppenderProperties;
		@Autowired
		private KafkaTemplate kafkaTemplate;
		private boolean flag = true;

		@EventListener(ContextRefreshedEvent.class)
		public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
			if (!flag) return;
		    try {
				// add kafka logger appender
				if (kafkaAppenderProperties.getPatterns() == null || kafkaAppenderProperties.getPatterns().length == 0) {
					// Because this return runs inside the try, the finally block still sets the
					// flag, so an empty config is not checked again.
					return;
				}

				LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
				Multimap<String, KafkaAppenderProperties.Pattern> logger2PatternsMap = ArrayListMultimap.create();

				// All entries are validated before any appender is built, so one blank logger name
				// or topic aborts every Kafka attachment; the exception is logged by the catch
				// below.
				for (KafkaAppenderProperties.Pattern pattern : kafkaAppenderProperties.getPatterns()) {
					if (StringUtils.isBlank(pattern.getLoggerName())) {
						throw new IllegalStateException("config `talrevex.logback.appender.kafka[*].logger-name` must not be blank");
					}
					if (StringUtils.isBlank(pattern.getTopic())) {
						throw new IllegalStateException("config `talrevex.logback.appender.kafka[*].topic` must not be blank");
					}
					// Entries sharing a logger name are grouped, so two patterns for one logger
					// yield a single KafkaAppender carrying both.
					logger2PatternsMap.put(pattern.getLoggerName(), pattern);
				}

				for (String loggerName : logger2PatternsMap.keySet()) {
					Collection<KafkaAppenderProperties.Pattern> patterns = logger2PatternsMap.get(loggerName);
					if (CollectionUtils.isEmpty(patterns)) continue;
					ch.qos.logback.classic.Logger logger = loggerContext.getLogger(loggerName);
					KafkaAppender appender = new KafkaAppender(kafkaTemplate, patterns);
					appender.setContext(loggerContext);
					// The appender is started before it is attached, so it can take events from
					// its first one.
					appender.start();
					logger.addAppender(appender);
				}
			}catch (Exception e){
				logger.error(e.getMessage(),e);
			} finally {
				flag = false;
			}
		}
	}


	@Resource
	private ApplicationContext applicationContext;

	/**
	 * Any refresh disables cleanup; only the close of this configuration's own context enables it,
	 * and close events from other contexts are ignored.
	 */
	@EventListener({ContextRefreshedEvent.class, ContextClosedEvent.class})
	public void onEvent(ApplicationContextEvent e) {
		if (e instanceof ContextRefreshedEvent) {
			NonRefreshLogbackLoggingSystem.setCanCleanUp(false);
		} else if (e instanceof ContextClosedEvent
				&& (e.getApplicationContext() == applicationContext)) {
			NonRefreshLogbackLoggingSystem.setCanCleanUp(true);
		}
	}
}
