package cn.com.belrezo.ext.autoconfigure.dubbo.graceclose;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

import java.lang.reflect.Field;

import org.apache.dubbo.config.DubboShutdownHook;
import org.apache.dubbo.config.deploy.DefaultApplicationDeployer;
import org.apache.dubbo.config.spring.util.DubboBeanUtils;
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
        public void stop() {
            // Raises this logger to INFO when needed so the shutdown message below is written.
            if (!logger.isInfoEnabled()) {
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                loggerContext.getLogger(DubboGracefulCloseAutoConfiguration.class).setLevel(Level.INFO);
            }
            try {
                logger.info("clean up dubbo");
                // The deployer's shutdown hook is private, so it is read by reflection and run
                // directly during early close.
                Field field = DefaultApplicationDeployer.class.getDeclaredField("dubboShutdownHook");
                field.setAccessible(true);
                DefaultApplicationDeployer defaultApplicationDeployer = (DefaultApplicationDeployer) DefaultApplicationDeployer.get(DubboBeanUtils.getModuleModel(applicationContext));
                DubboShutdownHook hook = (DubboShutdownHook) field.get(defaultApplicationDeployer);
                // Runs the hook in the caller's thread instead of waiting for the JVM shutdown
                // sequence.
                hook.run();
            } catch (ExceptionInInitializerError e) {
                //ignore
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public int getPhase() {
            // Negative phase so it stops ahead of lifecycle beans in higher phases.
            return -2;
        }
    }
}
