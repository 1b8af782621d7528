/*
 * Retunes Logback once the Spring context refreshes, and only when Logback's LoggerContext class
 * is on the classpath. One listener puts each file appender attached straight to a logger behind
 * an AsyncAppender, and turns off immediate flushing for each file appender it handles this way.
 * It then adds size, console-deny and CatUtils-dependent count filters. A second listener collects
 * the file appenders and flushes their streams every five seconds on a daemon timer. Other
 * listeners set fixed logger levels and attach Kafka appenders per configured logger name. Each
 * listener keeps a one-shot flag, so only its first refresh event has an effect.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import cn.com.talrevex.boot.utils.RunEnvUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.RibbonCustomAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.logger.filter.CatLoggerCountFilter;
import cn.com.belrezo.ext.autoconfigure.logger.filter.DenyFilter;
import cn.com.belrezo.ext.autoconfigure.logger.filter.LoggerSizeFilter;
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
import org.springframework.core.Ordered;
import org.springframework.kafka.core.KafkaTemplate;

@Configuration
@ConditionalOnClass(LoggerContext.class)
public class LoggerAutoConfiguration {
    /**
     * Static, so the nested listener classes and the timer task also report their caught
     * exceptions through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);
    private static final String APPLICATION_LOG = "application.log";
    /**
     * Used by onEvent to tell this configuration's own context apart from other contexts whose
     * events reach it.
     */
    @Resource
    private ApplicationContext applicationContext;


    @Bean
    public ApplicationListener talrevexLogbackFlusher() {
        return new TalrevexLogbackFlusher();
    }


    /**
     * Finds every FileAppender attached to a logger, either directly or as the first child of an
     * AsyncAppender. It then flushes their streams periodically, which makes up for immediate
     * flush being switched off in setIncludeCallerData.
     */
    private static class TalrevexLogbackFlusher
            implements ApplicationListener<ContextRefreshedEvent> {
        /**
         * Daemon timer, so the flushing thread does not keep the JVM alive at shutdown.
         */
        private Timer timer = new Timer("logback-flusher", true);
        /**
         * Synchronized because the timer thread reads this set while the event thread is still
         * adding to it.
         */
        private Set<FileAppender> fileAppendersNeedFlush =
                Collections.synchronizedSet(new HashSet<>());
        /**
         * Both values are in milliseconds: the first flush runs 5000 ms after scheduling, then
         * once every 5000 ms.
         */
        private static final int intevalPeriod = 5000;
        private static final int timeDelay = 5000;
        private boolean flag = true;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // An appender whose output stream is null, such as one not opened yet, is skipped.
                fileAppendersNeedFlush.stream()
                        .map(fileAppender -> fileAppender.getOutputStream())
                        .filter(o -> o != null)
                        .forEach(outputStream -> {
                            // An IOException from one stream is only logged, so the remaining
                            // appenders are still flushed in the same run.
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
            if (!flag) {
                return;
            }
            // The cast assumes SLF4J is bound to Logback; the class condition only checks that
            // Logback is present.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
            for (ch.qos.logback.classic.Logger logger : loggers) {
                Iterator<Appender<ILoggingEvent>> iter = logger.iteratorForAppenders();
                while (iter.hasNext()) {
                    Appender<ILoggingEvent> appender = iter.next();
                    // Only the first child of an AsyncAppender is inspected. For example, a logger
                    // holding an AsyncAppender that wraps file appender F contributes F.
                    if ((appender instanceof AsyncAppender)) {
                        AsyncAppender asyncAppender = (AsyncAppender) appender;
                        Iterator<Appender<ILoggingEvent>> iteratorForAppenders = asyncAppender.iteratorForAppenders();
                        if (iteratorForAppenders.hasNext()) {
                            appender = iteratorForAppenders.next();
                        }
                    }
                    if (appender instanceof FileAppender) {
                        FileAppender fileAppender = (FileAppender) appender;
                        fileAppendersNeedFlush.add(fileAppender);
                    }
                }
            }
            // The one-shot flag also matters here, since scheduling the same TimerTask a second
            // time throws IllegalStateException.
            timer.schedule(timerTask, timeDelay, intevalPeriod);
            flag = false;
        }
    }

    /**
     * Applies a fixed map of logger names to levels on the first refresh, overriding levels set by
     * the logging configuration for those names.
     */
    @Bean
    public ApplicationListener loggerLevelChangerApplicationListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            private boolean flag = true;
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
                loggerNames.put(TalrevexEurekaAutoServiceRegistration.class.getName(), Level.INFO);
                loggerNames.put(EndpointId.class.getName(), Level.ERROR);


            }

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (flag) {
                    for (Map.Entry<String, Level> entry : loggerNames.entrySet()) {
                        // LoggerContext creates a logger on first lookup, so the level is set even
                        // if nothing has logged under that name yet.
                        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(entry.getKey());
                        logger.setLevel(entry.getValue());
                    }
                    flag = false;
                }

            }
        };

    }

    @Bean
    public ApplicationListener asyncLoggerConfiguar() {
        return new AsyncLoggerConfiguarListener();
    }

    /**
     * Exposed as a bean so the same instance is injected into AsyncLoggerConfiguarListener and
     * shared by every file appender it finds.
     */
    @Bean
    public LoggerSizeFilter loggerSizeFilter() {
        return new LoggerSizeFilter();
    }

    /**
     * Rewires each logger's appenders and then attaches filters. The cache ensures a FileAppender
     * attached to several loggers is wrapped by a single AsyncAppender.
     */
    private static class AsyncLoggerConfiguarListener
            implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        private boolean flag = true;
        /**
         * Maps each wrapped FileAppender to its wrapper; it is dropped once all loggers are
         * processed.
         */
        private Map<FileAppender, AsyncAppender> syncAppender2asyncAppenderCachedMap = new HashMap<>();
        private Set<FileAppender> fileAppenders = Sets.newHashSet();
        private Set<ConsoleAppender> consoleAppenders = Sets.newHashSet();

        /**
         * AsyncAppenders already seen, so caller-data setup runs once per AsyncAppender even when
         * several loggers share it.
         */
        private Set<AsyncAppender> asyncAppenders = Sets.newHashSet();
        @Resource
        LoggerSizeFilter loggerSizeFilter;


        @Override
        public int getOrder() {
            // Order 0 puts this listener ahead of listeners without an order, so the flusher later
            // sees the new AsyncAppenders and unwraps their file child.
            return 0;
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (!flag) {
                return;
            }
            try {
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
                for (ch.qos.logback.classic.Logger log : loggers) {
                    // All loggers are converted first, so the appender sets are complete before
                    // any filter is added.
                    switchLogAppend2Async(log);
                }
                for (FileAppender fileAppender : fileAppenders) {
                    fileAppender.addFilter(loggerSizeFilter);
                }
                for (ConsoleAppender consoleAppender : consoleAppenders) {
                    // Evaluated per console appender; when RunEnvUtils.isRunInDocker() is false,
                    // console output is left unfiltered.
                    if (RunEnvUtils.isRunInDocker()) {
                        consoleAppender.addFilter(new DenyFilter());
                    }
                }
                //如果存在Cat，则对所有的日志文件都进行统计
                if (CatUtils.isCatClassExists()) {
                    for (FileAppender fileAppender : fileAppenders) {
                        // Each file appender gets its own counting filter keyed by its file path.
                        // This includes appenders that were already behind an AsyncAppender in the
                        // configuration.
                        fileAppender.addFilter(new CatLoggerCountFilter(fileAppender.getFile()));
                    }
                }
                // After this, getCachedAsyncAppender would fail on the null map; the one-shot flag
                // keeps it from running again.
                syncAppender2asyncAppenderCachedMap = null;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            // Set outside the try, so a failed run is not retried on later refreshes.
            flag = false;

        }


        /**
         * Changes are gathered first and applied after the loop, so the loop only reads the
         * logger's appenders. For example, a logger holding FILE and CONSOLE ends up holding
         * CONSOLE followed by BelreZoAutoAsync_FILE.
         */
        private void switchLogAppend2Async(ch.qos.logback.classic.Logger log) {
            Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders();
            List<Appender<ILoggingEvent>> asyncAppenders2Add = new ArrayList<>();
            List<Appender<ILoggingEvent>> appenders2Remove = new ArrayList<>();
            while (iter.hasNext()) {
                Appender<ILoggingEvent> appender = iter.next();
                // Subclasses of FileAppender, such as Logback's RollingFileAppender, take this
                // path too.
                if (appender instanceof FileAppender) {
                    FileAppender fileAppender = (FileAppender) appender;
                    AsyncAppender asyncAppender = getCachedAsyncAppender(fileAppender);

                    asyncAppenders2Add.add(asyncAppender);
                    appenders2Remove.add(appender);
                    fileAppenders.add(fileAppender);
                }
                // Console appenders are not wrapped, only recorded for the deny filter.
                if (appender instanceof ConsoleAppender) {
                    ConsoleAppender consoleAppender = (ConsoleAppender) appender;
                    consoleAppenders.add(consoleAppender);
                }
                // An AsyncAppender from the configuration stays in place. If it holds several file
                // children, the last one found decides its caller-data setting.
                if (appender instanceof AsyncAppender) {
                    Iterator<Appender<ILoggingEvent>> iterator = ((AsyncAppender) appender).iteratorForAppenders();
                    FileAppender fileAppender = null;
                    while (iterator.hasNext()) {
                        Appender<ILoggingEvent> childAsyncAppender = iterator.next();
                        if (childAsyncAppender instanceof FileAppender) {
                            fileAppenders.add((FileAppender) childAsyncAppender);
                            fileAppender = (FileAppender) childAsyncAppender;
                        }
                    }
                    // Runs only on the first sighting and only with a file child. This also turns
                    // off that child's immediate flush.
                    if (!asyncAppenders.contains(appender) && fileAppender != null) {
                        setIncludeCallerData(fileAppender, (AsyncAppender) appender);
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
            // A second logger sharing the same FileAppender gets the wrapper created for the first
            // logger.
            AsyncAppender asyncAppender = syncAppender2asyncAppenderCachedMap.get(fileAppender);
            if (asyncAppender == null) {
                asyncAppender = new AsyncAppender();
                asyncAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
                // Threshold 0 means no events are dropped by level when the queue fills; callers
                // wait for the 512-slot queue instead.
                asyncAppender.setDiscardingThreshold(0);
                asyncAppender.setQueueSize(512);
                setIncludeCallerData(fileAppender, asyncAppender);
                // The wrapper's name is derived from the wrapped appender's name, e.g. FILE
                // becomes BelreZoAutoAsync_FILE.
                asyncAppender.setName("BelreZoAutoAsync_" + fileAppender.getName());
                asyncAppender.addAppender(fileAppender);
                // The child is attached before start(), because an AsyncAppender without attached
                // appenders does not start.
                asyncAppender.start();
                syncAppender2asyncAppenderCachedMap.put(fileAppender, asyncAppender);
            }
            return asyncAppender;
        }

        /**
         * Looks for caller conversion words in the encoder pattern. For example, "%d %-5level
         * %logger:%L - %msg%n" contains "%L", so caller data is enabled. Encoders that are not
         * PatternLayoutEncoderBase leave it false.
         */
        private void setIncludeCallerData(FileAppender fileAppender, AsyncAppender asyncAppender) {
            boolean includeCallerData = false;
            Encoder encoder = fileAppender.getEncoder();

            if (encoder != null && encoder instanceof PatternLayoutEncoderBase) {
                PatternLayoutEncoderBase pencoder = (PatternLayoutEncoderBase) encoder;
                String pattern = pencoder.getPattern();
                if (pattern.contains("%L") || pattern.contains("%line") || pattern
                        .contains("%C") || pattern.contains("%class") || pattern
                        .contains("%M") || pattern.contains("%method") || pattern
                        .contains("%F") || pattern.contains("%file") || pattern
                        .contains("%caller")) {
                    // 日志格式中用到调用者信息时才需要包含该选项
                    includeCallerData = true;
                }
            }
            // 文件输出由 TalrevexLogbackFlusher 定时刷新
            fileAppender.setImmediateFlush(false);
            // Caller data has to be captured on the logging thread, because the async worker
            // thread no longer has the caller's stack.
            asyncAppender.setIncludeCallerData(includeCallerData);
        }

    }

    /**
     * Active only when KafkaTemplate is on the classpath. It attaches one KafkaAppender per
     * configured logger name, built from KafkaAppenderProperties patterns.
     */
    @Configuration
    @ConditionalOnClass(KafkaTemplate.class)
    @EnableConfigurationProperties(KafkaAppenderProperties.class)
    public static class KafkaAppenderConfiguration {
        @Autowired
        private KafkaAppenderProperties kafkaAppenderProperties;
        @Autowired
        private KafkaTemplate kafkaTemplate;
        /**
         * One-shot flag, cleared in the finally block even on the early return below.
         */
        private boolean flag = true;

        @EventListener(ContextRefreshedEvent.class)
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (!flag) {
                return;
            }
            try {
                // With no patterns configured, nothing is attached.
                if ((kafkaAppenderProperties.getPatterns() == null
                        || kafkaAppenderProperties.getPatterns().length == 0)) {
                    return;
                }
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                Multimap<String, KafkaAppenderProperties.Pattern> logger2PatternsMap = ArrayListMultimap
                        .create();


                // Every entry is validated before any appender is attached. A single blank logger
                // name or topic throws, is logged below, and leaves no Kafka appender at all.
                for (KafkaAppenderProperties.Pattern pattern : kafkaAppenderProperties.getPatterns()) {
                    if (StringUtils.isBlank(pattern.getLoggerName())) {
                        throw new IllegalStateException("config `talrevex.logback.appender.kafka[*].logger-name` must not be blank");
                    }
                    if (StringUtils.isBlank(pattern.getTopic())) {
                        throw new IllegalStateException("config `talrevex.logback.appender.kafka[*].topic` must not be blank");
                    }
                    // Patterns are grouped by logger name. For example, two patterns for com.a and
                    // one for com.b give two appenders, the first carrying two patterns.
                    logger2PatternsMap.put(pattern.getLoggerName(), pattern);

                }
                for (String loggerName : logger2PatternsMap.keySet()) {
                    Collection<KafkaAppenderProperties.Pattern> patterns = logger2PatternsMap.get(loggerName);
                    if (CollectionUtils.isEmpty(patterns)) {
                        continue;
                    }
                    // Creates the logger if it does not exist yet.
                    ch.qos.logback.classic.Logger logger = loggerContext.getLogger(loggerName);
                    KafkaAppender appender = new KafkaAppender(kafkaTemplate, patterns);
                    appender.setContext(loggerContext);
                    // Started before it is attached, so the first event routed to it finds a
                    // running appender.
                    appender.start();

                    // Added next to the logger's existing appenders; additivity is not changed.
                    logger.addAppender(appender);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                flag = false;
            }
        }
    }

    /**
     * A refresh event from any context blocks cleanup. Only the close of this configuration's own
     * context allows it, so a close event from another context, such as a child context whose
     * events reach this one, leaves the setting unchanged.
     */
    @EventListener({ContextRefreshedEvent.class, ContextClosedEvent.class})
    public void onEvent(ApplicationContextEvent e) {
        if (e instanceof ContextRefreshedEvent) {
            //不要在context刷新之中执行清理工作
            NonRefreshLogbackLoggingSystem.setCanCleanUp(false);
        } else if (e instanceof ContextClosedEvent && e.getApplicationContext() == applicationContext) {
            //当前context关闭时,允许清理 NonRefreshLogbackLoggingSystem
            NonRefreshLogbackLoggingSystem.setCanCleanUp(true);
        }


    }

}
