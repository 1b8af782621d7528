/*
 * Adjusts the running Logback setup once the Spring context has refreshed, and watches database
 * connection pools. On the first refresh it wraps every file appender attached directly to a
 * logger in an AsyncAppender, adds count and size filters to the file appenders, resets a few
 * framework logger levels, starts a timer that flushes file appender streams and, when patterns
 * are configured, attaches Kafka appenders to named loggers. Most listeners keep a flag so later
 * refresh events do nothing. A separate thread, started on MainContextRefreshedEvent, checks dbcp2
 * pools every ten seconds and logs when one is nearly exhausted; it and the flush timer stop when
 * their beans are destroyed.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.logger.filter.CatLoggerCountFilter;
import cn.com.belrezo.ext.autoconfigure.logger.filter.LoggerSizeFilter;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppender;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppenderProperties;
import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestRoutingDataSource;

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
import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.kafka.core.KafkaTemplate;

@Configuration
@ConditionalOnClass(LoggerContext.class)
public class LoggerAutoConfiguration {
    /**
     * Used for error output by the nested listeners, the flush task and the pool monitor.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);

    /**
     * 监听数据库连接池
     */
    @ConditionalOnClass({BasicDataSource.class, LoggerContext.class, AbstractRoutingDataSource.class})
    @Configuration
    public static class DataSourceMonitorConfigurer {

        // Registered under a fixed name because the listener below looks it up by that name;
        // renaming one without the other makes getBean fail.
        @Bean(name = "_dataSourceMonitor")
        public DataSourceMonitor _dataSourceMonitor() {
            return new DataSourceMonitor();
        }

        //数据库连接池监控监听程序
        @Bean
        public ApplicationListener<MainContextRefreshedEvent> dataSourceMonitor() {
            // Fetches the monitor from the event's own context and starts it; startMonitorThread
            // ignores every call after the first, so repeated events are harmless.
            return new ApplicationListener<MainContextRefreshedEvent>() {
                @Override
                public void onApplicationEvent(MainContextRefreshedEvent event) {
                    ApplicationContext context = event.getApplicationContext();
                    DataSourceMonitor dataSourceMonitor = context.getBean("_dataSourceMonitor", DataSourceMonitor.class);
                    dataSourceMonitor.startMonitorThread(context);
                }
            };
        }

        // Holds the pools to watch and the single scan thread; both public methods are
        // synchronized, so a start and a stop cannot interleave.
        private static class DataSourceMonitor implements DisposableBean {
            /**
             * Set before the pool lookup, so a context with no pools is also never looked up again
             * on later events.
             */
            private boolean initted = false;
            private Map<String, BasicDataSource> dataSourceMap;
            private Map<String, PerfTestRoutingDataSource> routingdataSourceMap;
            private Thread dataSourceMonitorThread;

            public synchronized void startMonitorThread(ApplicationContext context) {
                if (!this.initted) {
                    this.initted = true;
                    this.dataSourceMap = context.getBeansOfType(BasicDataSource.class);
                    // Routing sources are kept apart because their pools sit behind
                    // getOriginalDataSource and getShadeDataSource rather than being
                    // BasicDataSource beans themselves.
                    this.routingdataSourceMap = context.getBeansOfType(PerfTestRoutingDataSource.class);
                    if (this.dataSourceMap.isEmpty() && this.routingdataSourceMap.isEmpty()) {
                        return;
                    }
                    // The thread runs scanDataSources until destroy interrupts it.
                    this.dataSourceMonitorThread = new Thread(() -> scanDataSources());
                    this.dataSourceMonitorThread.start();
                }
            }

            /**
             * Checks each plain pool under its bean name and each routing source twice with the
             * suffixes _original and _shade, then sleeps 10000 ms; a routing bean named ds is
             * reported as ds_original and ds_shade.
             */
            private void scanDataSources() {
                do {
                    for (Map.Entry<String, BasicDataSource> entry : dataSourceMap.entrySet()) {
                        scanDataSource(entry.getKey(), entry.getValue());
                    }
                    for (Map.Entry<String, PerfTestRoutingDataSource> entry : routingdataSourceMap.entrySet()) {
                        scanDataSource(entry.getKey() + "_original", dbcp2Pool(entry.getValue().getOriginalDataSource()));
                        scanDataSource(entry.getKey() + "_shade", dbcp2Pool(entry.getValue().getShadeDataSource()));
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // Thread.sleep clears the interrupt status when it throws, so it is set
                        // again here; otherwise the loop condition would not see it and the thread
                        // would keep running.
                        Thread.currentThread().interrupt();
                    }
                } while (!Thread.currentThread().isInterrupted());
            }

            // The routing data source holds any pool type; only dbcp2 pools are watched.
            private static BasicDataSource dbcp2Pool(javax.sql.DataSource ds) {
                return ds instanceof BasicDataSource ? (BasicDataSource) ds : null;
            }

            /**
             * Closed pools and the null returned for non-dbcp2 sources are skipped without
             * logging.
             */
            private void scanDataSource(String key, BasicDataSource ds) {
                if (ds != null && !ds.isClosed()) {
                    int numIdleConnections = ds.getNumIdle();
                    int numBusyConnections = ds.getNumActive();
                    // Busy plus idle gives the connections the pool currently holds, compared
                    // below with getMaxTotal.
                    int numConnections = numBusyConnections + numIdleConnections;
                    int max = ds.getMaxTotal();
                    // All three must hold: at least 3 busy, the total within 3 of the maximum, and
                    // at most 3 idle. With max 20, 18 busy and 0 idle, 18 >= 17 and 18 >= 15, so
                    // it logs; with 10 busy and 8 idle the total is also 18, but 10 < 15, so
                    // nothing is logged.
                    if (numBusyConnections >= 3 && numConnections >= max - 3 && numBusyConnections >= numConnections - 3) {
                        logger.error("datasource [" + key + "]'s connectionPool is too full,max:" + max + ",busy:" + numBusyConnections + ",idle:" + numIdleConnections);
                    }
                }

            }

            /**
             * Interrupting wakes the thread from its sleep or ends it at the next loop check;
             * nothing happens if no thread was started.
             */
            public synchronized void destroy() throws Exception {
                if (dataSourceMonitorThread != null) {
                    dataSourceMonitorThread.interrupt();
                }
            }
        }
    }

    @Bean
    public ApplicationListener talrevexLogbackFlusher() {
        return new TalrevexLogbackFlusher();
    }

    //定时刷新文件appender的输出流
    private static class TalrevexLogbackFlusher implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {
        /**
         * Named timer thread that runs timerTask; cancelled in destroy.
         */
        private Timer timer = new Timer("logback-flusher");
        /**
         * Filled on the event thread and read by the timer thread; appenders attached after the
         * first refresh are never added.
         */
        private Set<FileAppender> fileAppendersNeedFlush = Collections.synchronizedSet(new HashSet<>());
        //文件stream刷新间隔
        private static final int intevalPeriod = 5 * 1000;
        //启动时间延迟
        private static final int timeDelay = 5000;

        private boolean flag = true;
        /**
         * Flushes each collected appender's current stream; a null stream is skipped, and an
         * IOException on one stream is logged without stopping the others.
         */
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                fileAppendersNeedFlush.stream().map(fileAppender -> fileAppender.getOutputStream()).filter(o -> o != null).forEach(
                        outputStream -> {
                            try {
                                outputStream.flush();
                            } catch (IOException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                );
            }
        };

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (!flag) {
                return;
            }
            // Collects file appenders from every logger, looking one level inside an
            // AsyncAppender, so they are found whether or not the async wrapping has already run;
            // only the first child of an AsyncAppender is checked.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
            for (ch.qos.logback.classic.Logger logger : loggers) {
                Iterator<Appender<ILoggingEvent>> iter = logger.iteratorForAppenders();
                while (iter.hasNext()) {
                    Appender<ILoggingEvent> appender = iter.next();
                    if (appender instanceof AsyncAppender) {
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
            // First flush 5000 ms after the first refresh, then every 5000 ms; the flag must be
            // cleared because scheduling the same TimerTask twice throws IllegalStateException.
            timer.schedule(timerTask, timeDelay, intevalPeriod);
            flag = false;
        }

        @Override
        public void destroy() throws Exception {
            // Cancels pending flushes; this timer cannot be scheduled again afterwards.
            timer.cancel();
        }
    }

    @Bean
    public ApplicationListener loggerLevelChangerApplicationListener() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            private boolean flag = true;
            // Logger name to level name, applied once on the first refresh.
            private Map<String, String> loggerNames = Maps.newHashMap();

            {
                loggerNames.put("org.springframework.boot.actuate.health", "WARN");
                loggerNames.put("org.springframework.cloud", "WARN");
                loggerNames.put("org.springframework.boot.diagnostics.LoggingFailureAnalysisReporter", "DEBUG");
            }

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                // Only the first refresh applies the levels, so later refresh events do not
                // overwrite levels changed at runtime.
                if (flag) {
                    for (Map.Entry<String, String> entry : loggerNames.entrySet()) {
                        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(entry.getKey());
                        // Level.toLevel falls back to DEBUG for a name it does not recognise.
                        logger.setLevel(Level.toLevel(entry.getValue()));
                    }
                    flag = false;
                }
            }
        };
    }

    /**
     * 将文件日志改为异步输出
     */
    @Bean
    public ApplicationListener asyncLoggerConfiguar() {
        return new AsyncLoggerConfiguarListener();
    }

    @Bean
    public LoggerSizeFilter loggerSizeFilter() {
        return new LoggerSizeFilter();
    }

    /**
     * Runs once on the first refresh: swaps each directly attached FileAppender for an
     * AsyncAppender, then adds filters to every file appender it saw, whether it wrapped it or
     * found it inside a configured AsyncAppender.
     */
    private static class AsyncLoggerConfiguarListener implements ApplicationListener<ContextRefreshedEvent> {
        private boolean flag = true;

        /**
         * A file appender shared by several loggers maps to one AsyncAppender, so it is wrapped
         * and started only once; the map is needed only during the first event.
         */
        private Map<FileAppender, AsyncAppender> syncAppender2asyncAppenderCachedMap = new HashMap<>();
        private Set<FileAppender> fileAppenders = Sets.newHashSet();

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
                // The count filter is added only when CatUtils reports its classes present; each
                // filter gets the file path of its own appender.
                if (CatUtils.isCatClassExists()) {
                    for (FileAppender fileAppender : fileAppenders) {
                        fileAppender.addFilter(new CatLoggerCountFilter(fileAppender.getFile()));
                    }
                }

                // One shared LoggerSizeFilter instance goes on every file appender.
                for (FileAppender fileAppender : fileAppenders) {
                    fileAppender.addFilter(loggerSizeFilter);
                }
                // Releases the cache and the wrappers it references; getCachedAsyncAppender must
                // not run after this point.
                syncAppender2asyncAppenderCachedMap = null;
            } catch (Exception e) {
                // A failure is logged and, since flag is still cleared below, never retried;
                // appenders already swapped stay swapped.
                logger.error(e.getMessage(), e);
            }
            flag = false;
        }

        /**
         * Changes are collected first and applied after the scan, so the logger's appender list is
         * not altered while it is iterated; detaching before adding means each event reaches the
         * file only through its wrapper.
         */
        private void switchLogAppend2Async(ch.qos.logback.classic.Logger log) {
            Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders();
            List<Appender<ILoggingEvent>> asyncAppenders2Add = new ArrayList<Appender<ILoggingEvent>>();
            List<Appender<ILoggingEvent>> appenders2Remove = new ArrayList<>();
            while (iter.hasNext()) {
                Appender<ILoggingEvent> appender = iter.next();
                if (appender instanceof FileAppender) {
                    FileAppender fileAppender = (FileAppender) appender;
                    AsyncAppender asyncAppender = getCachedAsyncAppender(fileAppender);
                    asyncAppenders2Add.add(asyncAppender);
                    appenders2Remove.add(appender);
                    fileAppenders.add(fileAppender);
                }
                //处理之前就已经配置异步的appender喽,
                //只能用这种稍微暴力点的方法去实现filter添加
                if (appender instanceof AsyncAppender) {
                    // Configured async appenders are left in place, not wrapped again; only their
                    // file children are recorded.
                    Iterator<Appender<ILoggingEvent>> iterator = ((AsyncAppender) appender).iteratorForAppenders();
                    while (iterator.hasNext()) {
                        Appender<ILoggingEvent> childAsyncAppender = iterator.next();
                        if (childAsyncAppender instanceof FileAppender) {
                            fileAppenders.add((FileAppender) childAsyncAppender);
                        }
                    }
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
                // A threshold of 0 keeps events of every level when the queue fills instead of
                // dropping lower levels, so with a queue of 512 a full queue makes the logging
                // thread wait.
                asyncAppender.setDiscardingThreshold(0);
                asyncAppender.setQueueSize(512);
                //pattern 中用到调用者信息时才收集调用者数据
                boolean includeCallerData = false;
                Encoder encoder = fileAppender.getEncoder();
                if (encoder != null && encoder instanceof PatternLayoutEncoderBase) {
                    PatternLayoutEncoderBase pencoder = (PatternLayoutEncoderBase) encoder;
                    String pattern = pencoder.getPattern();
                    // For example "%d [%thread] %msg%n" leaves caller data off, while "%d %C.%M:%L
                    // %msg%n" turns it on; it must be captured on the calling thread because the
                    // file write happens later on the async worker.
                    if (pattern.contains("%L") || pattern.contains("%line")
                            || pattern.contains("%C") || pattern.contains("%class")
                            || pattern.contains("%M") || pattern.contains("%method")
                            || pattern.contains("%F") || pattern.contains("%file")
                            || pattern.contains("%caller")) {
                        includeCallerData = true;
                    }
                }
                asyncAppender.setIncludeCallerData(includeCallerData);
                asyncAppender.setName("BelreZoAutoAsync_" + fileAppender.getName());
                asyncAppender.addAppender(fileAppender);
                // Started before any logger receives it, so it can accept events as soon as
                // switchLogAppend2Async attaches it.
                asyncAppender.start();
                syncAppender2asyncAppenderCachedMap.put(fileAppender, asyncAppender);
            }
            return asyncAppender;
        }
    }

    /**
     * 按配置为指定的 logger 添加 KafkaAppender
     */
    @ConditionalOnClass(KafkaTemplate.class)
    @Configuration
    @EnableConfigurationProperties({KafkaAppenderProperties.class})
    public static class KafkaAppenderConfiguration {
        @Autowired
        private KafkaAppenderProperties kafkaAppenderProperties;
        @Autowired
        private KafkaTemplate kafkaTemplate;

        private boolean flag = true;

        //LoggerSizeFilter 设置的过滤器不生效, 处理不了, 建议直接采用文件方式给kafka, 而不是走appender
        @EventListener(ContextRefreshedEvent.class)
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (!flag) {
                return;
            }
            try {
                // No configured patterns means no Kafka appenders; the finally block still clears
                // the flag.
                if (kafkaAppenderProperties.getPatterns() == null || kafkaAppenderProperties.getPatterns().length == 0) {
                    return;
                }

                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                Multimap<String, KafkaAppenderProperties.Pattern> logger2PatternsMap = ArrayListMultimap.create();
                //分组
                for (KafkaAppenderProperties.Pattern pattern : kafkaAppenderProperties.getPatterns()) {
                    //校验配置
                    if (StringUtils.isBlank(pattern.getLoggerName())) {
                        // Every entry is checked before any appender is attached, so one blank
                        // logger name or topic leaves no Kafka appender anywhere; the exception is
                        // caught and logged below.
                        throw new IllegalStateException("config `talrevex.logback.appender.kafka[*].logger-name` must not be blank");
                    }
                    if (StringUtils.isBlank(pattern.getTopic())) {
                        throw new IllegalStateException("config `talrevex.logback.appender.kafka[*].topic` must not be blank");
                    }
                    // Entries sharing a logger name are grouped: two topics for logger a yield one
                    // KafkaAppender holding both patterns.
                    logger2PatternsMap.put(pattern.getLoggerName(), pattern);
                }

                //遍历调用
                for (String loggerName : logger2PatternsMap.keySet()) {
                    Collection<KafkaAppenderProperties.Pattern> patterns = logger2PatternsMap.get(loggerName);
                    if (CollectionUtils.isEmpty(patterns)) {
                        continue;
                    }
                    //获取原始的logger
                    ch.qos.logback.classic.Logger logger = loggerContext.getLogger(loggerName);
                    // getLogger creates the logger if it does not exist yet, so a name with no
                    // other configuration still gets the appender; the logger's existing appenders
                    // are kept.
                    KafkaAppender appender = new KafkaAppender(kafkaTemplate, patterns);
                    appender.setContext(loggerContext);
                    appender.start();
                    logger.addAppender(appender);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                // Cleared in finally so neither success, an empty config nor a failure lets a
                // later refresh attach a second set of appenders.
                flag = false;
            }

        }
    }

    /**
     * 控制 NonRefreshLogbackLoggingSystem 是否可以执行清理
     */
    @EventListener({ContextRefreshedEvent.class, ContextClosedEvent.class})
    public void onEvent(ApplicationContextEvent e) {
        if (e instanceof ContextRefreshedEvent) {// 上下文刷新后不允许清理, 关闭时才允许清理
            NonRefreshLogbackLoggingSystem.setCanCleanUp(false);
        } else if (e instanceof ContextClosedEvent) {
            NonRefreshLogbackLoggingSystem.setCanCleanUp(true);
        }
    }
}
