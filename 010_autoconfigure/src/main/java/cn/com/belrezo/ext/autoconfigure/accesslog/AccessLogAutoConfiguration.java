/*
 * Registers an access-log servlet filter in web applications that have Logback and a
 * /logback/access-logback.xml resource, and reapplies that Logback file after the Spring context
 * refreshes. The nested configuration builds the filter and maps it to every URL for plain request
 * dispatches. It also hands the filter any host and path lists found in
 * accesslog_filter.properties. The listener bean runs a Joran pass over the live LoggerContext on
 * the first refresh event it receives.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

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
import org.springframework.core.io.ClassPathResource;

/**
 * @ClassName: AccessLogAutoConfiguration
 * @Description: talrevex_access_log
 */
@Configuration
@ConditionalOnClass(LoggerContext.class)
@ConditionalOnResource(resources = "/logback/access-logback.xml")
@ConditionalOnWebApplication
public class AccessLogAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AccessLogAutoConfiguration.class);

    /**
     * 注册AccessLogFilter的配置类
     */
    @Configuration
    @ConditionalOnClass(LoggerContext.class)
    @ConditionalOnResource(resources = "/logback/access-logback.xml")
    @ConditionalOnWebApplication
    public static class AccessLogHttpFilterConfiguration {

        /**
         * Order 100 ranks this filter among the other registered servlet filters, and lower values
         * run earlier.
         */
        @Bean
        public FilterRegistrationBean acesslogHttpFilterConfigurer() {
            AccessLogFilter filter = new AccessLogFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // Only REQUEST dispatches pass through the filter, so forwards, includes and error
            // dispatches of the same request don't produce extra log lines.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(100);
            try {
                /**
                 * 黑白名单配置
                 */
                Properties p = new Properties();
                // If the properties file is absent, getInputStream throws and the catch below
                // ignores it, leaving the filter on its defaults: black mode with empty lists, so
                // every request is eligible for logging.
                p.load(new ClassPathResource("/accesslog_filter.properties").getInputStream());
                // An empty file is skipped, so loadConfig never sees it and the defaults stay in
                // place.
                if (!p.isEmpty()) {
                    filter.loadConfig(p);
                    logger.info("load accesslog_filter.properties success");
                }
            } catch (Exception e) {}
            return registrationBean;
        }
    }

    /**
     * 强制加载/logback/access-logback.xml
     */
    @Bean
    public ApplicationListener accesslogLogbackConfig() {
        return new ApplicationListener<ContextRefreshedEvent>() {
            // Refresh events can arrive more than once, for example from child contexts, and this
            // field limits the reconfiguration to the first event this listener instance gets.
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (flag) {
                    try {
                        /**
                         * 用/logback/access-logback.xml重新配置一下Logback
                         */
                        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                        JoranConfigurator configurator = new JoranConfigurator();
                        configurator.setContext(loggerContext);
                        // This runs a second configuration pass on the live LoggerContext, which
                        // is what makes the talrevex_access_log logger exist in the setup that the
                        // filter writes to.
                        configurator.doConfigure(new ClassPathResource("/logback/access-logback.xml").getInputStream());
                    } catch (Exception e) {
                        // A failed pass is only logged, and startup continues with the Logback
                        // setup that was already active.
                        logger.error(e.getMessage(), e);
                    }
                    // The field is cleared after a failure as well, so a broken file is not
                    // retried on later refreshes.
                    flag = false;
                }
            }
        };
    }
}
