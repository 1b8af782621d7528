/*
 * Registers two logback filters and a refresh listener that attaches those filters to the
 * appenders found on every logger in the logback context. The configuration is active only when
 * logback's LoggerContext is on the classpath, PerfTestEnvCondition matches and
 * classpath:autoconfig/perftest.properties exists. The listener first gathers appenders, then
 * picks a filter for each from its output file name. Routing is therefore fixed at startup, while
 * the deny filter checks the environment on each event.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestEnvCondition;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

/**
 * @description 配置压测日志存放
 */
@Configuration
@ConditionalOnClass(LoggerContext.class)
@Conditional(PerfTestEnvCondition.class)
@ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
public class PerfTestLogAutoConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTestLogAutoConfiguration.class);

    @Bean
    public PerfTestLogNameFilter perfTestLogNameFilter() {
        return new PerfTestLogNameFilter();
    }

    @Bean
    public PerfTestLogDenyFilter perfTestLogDenyFilter() {
        return new PerfTestLogDenyFilter();
    }

    @Bean
    public LogApplicationListener logApplicationListener() {
        return new LogApplicationListener();
    }

    /**
     * It is created as a bean here, so its filter fields are filled by injection; collectAppenders
     * fills the appender sets, and the listener reads them right after.
     */
    private static class LogApplicationListener implements ApplicationListener<ContextRefreshedEvent>,
        Ordered {

        /**
         * Static, so it stays false for later refreshes of any context in the same class loader;
         * it is cleared only after the env check passes, even if the wiring threw.
         */
        private static volatile boolean flag = true;
        /**
         * Sets, so an appender attached to several loggers has its filter added once.
         */
        private final Set<FileAppender> fileAppenders = Sets.newHashSet();
        private final Set<ConsoleAppender> consoleAppenders = Sets.newHashSet();
        private final Set<AsyncAppender> asyncAppenders = Sets.newHashSet();

        @Resource
        private PerfTestLogNameFilter perfTestLogNameFilter;
        @Resource
        private PerfTestLogDenyFilter perfTestLogDenyFilter;

        @Override
        public int getOrder() {
            // Runs before listeners left at LOWEST_PRECEDENCE on the same refresh event.
            return Ordered.LOWEST_PRECEDENCE - 20;
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (!PerfTestUtils.isPerfTestEnv()) {
                return;
            }
            if (!flag) {
                return;
            }
            try {
                // The cast holds only when logback is the bound SLF4J backend; otherwise the catch
                // below logs the failure.
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
                for (ch.qos.logback.classic.Logger logger : loggers) {
                    collectAppenders(logger);
                }
                for (FileAppender fileAppender : fileAppenders) {
                    // Substring test on the file path: "logs/application.log" gets the name
                    // filter, and "logs/gc.log" gets the deny filter, which drops every event
                    // while the perf-test check is true.
                    if (fileAppender.getFile().contains("application")) {
                        fileAppender.addFilter(perfTestLogNameFilter);
                    } else {
                        //屏蔽其他的日志
                        fileAppender.addFilter(perfTestLogDenyFilter);
                    }
                }
                for (ConsoleAppender consoleAppender : consoleAppenders) {
                    consoleAppender.addFilter(perfTestLogNameFilter);
                }
                // Filters go on the async wrapper itself, one for each file child, so a wrapper
                // with two such children gets two filters. Those children also got their own
                // filter in the first loop.
                for (AsyncAppender asyncAppender : asyncAppenders) {
                    Iterator<Appender<ILoggingEvent>> iterator = asyncAppender.iteratorForAppenders();
                    while (iterator.hasNext()) {
                        Appender<ILoggingEvent> childAsyncAppender = iterator.next();
                        if (childAsyncAppender instanceof FileAppender) {
                            FileAppender fileAppender = (FileAppender) childAsyncAppender;
                            if (fileAppender.getFile().contains("application")) {
                                asyncAppender.addFilter(perfTestLogNameFilter);
                            } else {
                                //屏蔽其他的日志
                                asyncAppender.addFilter(perfTestLogDenyFilter);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Logged, not rethrown, so startup continues with whatever filters were already
                // added.
                LOGGER.error(e.getMessage(), e);
            }
            flag = false;
        }

        /**
         * Async wrappers are unpacked one level: their file children go to fileAppenders and the
         * wrapper itself to asyncAppenders.
         */
        private void collectAppenders(ch.qos.logback.classic.Logger log) {
            Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders();
            while (iter.hasNext()) {
                Appender<ILoggingEvent> appender = iter.next();
                if (appender instanceof FileAppender) {
                    fileAppenders.add((FileAppender) appender);
                }
                if (appender instanceof ConsoleAppender) {
                    consoleAppenders.add((ConsoleAppender) appender);
                }
                if (appender instanceof AsyncAppender) {
                    Iterator<Appender<ILoggingEvent>> iterator = ((AsyncAppender) appender).iteratorForAppenders();
                    while (iterator.hasNext()) {
                        Appender<ILoggingEvent> childAsyncAppender = iterator.next();
                        if (childAsyncAppender instanceof FileAppender) {
                            fileAppenders.add((FileAppender) childAsyncAppender);
                        }
                    }
                    asyncAppenders.add((AsyncAppender) appender);
                }
            }
        }
    }


}
