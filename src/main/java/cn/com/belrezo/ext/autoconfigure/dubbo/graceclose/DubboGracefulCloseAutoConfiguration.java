package cn.com.belrezo.ext.autoconfigure.dubbo.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

import org.apache.dubbo.config.spring.util.DubboBeanUtils;
import org.apache.dubbo.rpc.model.ModelConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DubboGracefulCloseAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(DubboGracefulCloseAutoConfiguration.class);


    @Bean
    public DubboGracefulCloseLifeCycle dubboGracefulCloseLifeCycle() {
        return new DubboGracefulCloseLifeCycle();
    }

    public static class DubboGracefulCloseLifeCycle extends EarlyClose {
        @Autowired
        private ApplicationContext applicationContext;

        @Override
        public void start() {
            super.start();
            // Spring's close event, which comes before any life-cycle stop, then leaves Dubbo
            // running, so that its shutdown runs in stop() below.
            if (applicationContext.containsBean("org.apache.dubbo.rpc.model.ModuleModel")) {
                DubboBeanUtils.getModuleModel(applicationContext).setAttribute(ModelConstants.KEEP_RUNNING_ON_SPRING_CLOSED, true);
            }
        }

        @Override
        public void stop() {
            // Raises this logger to INFO when needed so the shutdown message below is written.
            if (!logger.isInfoEnabled()) {
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                loggerContext.getLogger(DubboGracefulCloseAutoConfiguration.class).setLevel(Level.INFO);
            }
            try {
                logger.info("clean up dubbo");
                // Dubbo's own shutdown on Spring's close: the module (its services and references)
                // first, then the application when it was the last module.
                DubboBeanUtils.getModuleModel(applicationContext).destroy();
            } catch (ExceptionInInitializerError e) {
                //ignore
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public int getPhase() {
            // Higher phases stop first: Dubbo leaves with the web wait, ahead of the other
            // life-cycle beans.
            return Integer.MAX_VALUE;
        }
    }
}
