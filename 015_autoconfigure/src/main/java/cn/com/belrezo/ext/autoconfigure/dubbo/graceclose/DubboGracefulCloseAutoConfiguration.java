/*
 * Registers a bean that, when its stop() is called during shutdown, logs a message and stops the
 * Dubbo bootstrap singleton. Before logging it raises this class's Logback logger to INFO if INFO
 * is disabled, so the shutdown line is still written. Failures from stopping are caught, and the
 * bean reports a phase of -1.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DubboGracefulCloseAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(DubboGracefulCloseAutoConfiguration.class);

    @Bean
    public DubboGracefulCloseLifeCycle dubboGracefulCloseLifeCycle(){
        return new DubboGracefulCloseLifeCycle();
    }

    public static class DubboGracefulCloseLifeCycle extends EarlyClose {
        @Override
        public void stop() {
            // The cast requires Logback to be the SLF4J binding, and it sits outside the try, so a
            // different binding would make stop() throw here.
            if(!logger.isInfoEnabled()){
                // raise this logger to INFO so the shutdown message is written
                LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
                loggerContext.getLogger(DubboGracefulCloseAutoConfiguration.class).setLevel(Level.INFO);
            }

            // An ExceptionInInitializerError from getting or stopping the bootstrap is dropped
            // without a log line, while any other Throwable is logged with its stack trace, so
            // nothing thrown inside this block leaves stop().
            try {
                logger.info("clean up dubbo");
                DubboBootstrap.getInstance().stop();

            } catch (ExceptionInInitializerError e) {
                // ignored
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public int getPhase() {
            return -1;
        }
    }
}
