/*
 * Wires in the access log only when logback is on the classpath, logback/access-logback.xml exists
 * on the classpath, and the application is a web application. One nested configuration is chosen
 * by web application type to register the servlet or reactive filter. A context-refresh listener
 * loads the dedicated logback file into the running logger context.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ConditionalOnClass(LoggerContext.class)
@ConditionalOnResource(resources = "classpath:logback/access-logback.xml")
@ConditionalOnWebApplication
public class AccessLogAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(AccessLogAutoConfiguration.class);

    @Configuration
    @ConditionalOnClass(LoggerContext.class)
    @ConditionalOnResource(resources = "classpath:logback/access-logback.xml")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class AccessLogServletFilterConfiguration {

        @Bean
        public AccessLogFilter accessLogFilter() {
            return new AccessLogFilter();
        }

        @Bean
        public FilterRegistrationBean acesslogHttpFilterConfigurer(AccessLogFilter accessLogFilter) {
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(accessLogFilter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(100);
            return registrationBean;
        }
    }

    @Configuration
    @ConditionalOnClass(LoggerContext.class)
    @ConditionalOnResource(resources = "classpath:logback/access-logback.xml")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public static class AccessLogReactiveFilterConfiguration {

        @Bean
        @Order(100)
        public AccessLogReactiveFilter accessLogReactiveFilter() {
            return new AccessLogReactiveFilter();
        }

    }

    @Bean
    public ApplicationListener<ContextRefreshedEvent> accesslogLogbackConfig() {
        return new AccesslogLogbackApplicationListener();
    }

    public static class AccesslogLogbackApplicationListener
            implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        /**
         * Refresh events can fire more than once, so this flag makes loading happen only once. The
         * first attempt clears it whether it succeeds or fails, so a failed load is not retried.
         */
        private volatile boolean flag = true;

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            if (flag) {
                try {
                    // The cast needs logback as the active SLF4J binding; any failure here is
                    // caught and logged.
                    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                    JoranConfigurator configurator = new JoranConfigurator();
                    configurator.setContext(loggerContext);
                    // No reset is done first, so the current logging setup stays in place and this
                    // file is applied on top of it.
                    configurator.doConfigure(new ClassPathResource("/logback/access-logback.xml").getInputStream());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                flag = false;
            }
        }

        @Override
        public int getOrder() {
            return -20;
        }
    }
}
