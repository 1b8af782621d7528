/*
 * Collects browser Content-Security-Policy violation reports. A servlet filter on /csp/report
 * writes the body of each POST to the talrevexCspReportLog logger, and a listener loads a
 * dedicated logback configuration from the classpath on the first context refresh. All parts are
 * active only when talrevex.server.internal-mode is "false" or absent. The filter registration
 * also requires a web application with Servlet, DispatcherServlet and WebMvcConfigurerAdapter on
 * the classpath. The filter and the logback setup never call each other; they meet only through
 * the logger name.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 功能：安全.
 * 收集浏览器上报的CSP违规报告并写入日志
 *
 */
@Configuration
@AutoConfigureAfter(WebMvcAutoConfiguration.class)
@ConditionalOnClass(value = {Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
@ConditionalOnWebApplication
@ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
public class WebMvcCspReportAutoConfiguration {

    // Used only to report failures while loading the logback file.
    private static final Logger logger = LoggerFactory.getLogger(WebMvcCspReportAutoConfiguration.class);

    @Configuration
    @ConditionalOnClass(value = {Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
    @ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
    @ConditionalOnWebApplication
    public static class CspReportFilterConfiguration {


        /**
         * 注册CSP报告过滤器
         *
         */
        @Bean
        public FilterRegistrationBean cspReportFilterConfigurer() {
            // The filter holds no state; Spring hands it to the servlet container through this
            // registration bean.
            CspReportFilter filter = new CspReportFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            // 只过滤CSP报告上报地址
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/csp/report");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Integer.MIN_VALUE makes it the first registered filter on /csp/report. REQUEST-only
            // dispatch keeps forwards, includes and error dispatches away from it.
            registrationBean.setOrder(Integer.MIN_VALUE);
            return registrationBean;
        }
    }

    @Configuration
    @ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
    public static class CspReportLogbackConfigApplicationListener
            implements ApplicationListener<ContextRefreshedEvent> {

        /**
         * One-shot guard. It is cleared after the first refresh even when loading fails, so a
         * missing or broken XML file is reported once and never retried.
         */
        private boolean flag = true;

        /**
         * Handle an application event.
         *
         * @param applicationStartedEvent the event to respond to
         */
        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (flag) {
                try {
                    // The cast requires logback to be the SLF4J binding. Any other binding raises
                    // ClassCastException, which is caught and logged below.
                    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                    JoranConfigurator configurator = new JoranConfigurator();
                    configurator.setContext(loggerContext);
                    // The file is applied to the running context without resetting it, so its
                    // appenders and loggers are added to whatever logback already loaded.
                    configurator.doConfigure(
                            new ClassPathResource("/logback/csp-report-logback.xml").getInputStream());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                this.flag = false;
            }
        }

    }

    /**
     * csp过滤器
     *
     */
    public static class CspReportFilter implements Filter {

        /**
         * Looked up by a fixed name rather than a class, so reports go wherever the logback
         * configuration sends that name.
         */
        private static final Logger cspReportLogger = LoggerFactory.getLogger("talrevexCspReportLog");

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                             FilterChain filterChain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            String uri = request.getRequestURI();
            // Only an exact URI of context path plus /csp/report with a POST, in any letter case,
            // is logged; with context path /app the URI must be /app/csp/report.
            // filterChain.doFilter is never called, so no later filter or servlet sees requests on
            // this path, whatever the method.
            if (uri.equals(request.getContextPath() + "/csp/report") && request.getMethod().equalsIgnoreCase("POST")) {
                // Reads the whole body into memory using the platform default charset and writes
                // it as one warn entry, without parsing the JSON.
                String json = IOUtils.toString(request.getInputStream());
                cspReportLogger.warn(json);
            }
        }

        @Override
        public void destroy() {
        }
    }


}
