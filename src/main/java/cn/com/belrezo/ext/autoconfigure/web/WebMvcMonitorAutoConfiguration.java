/*
 * Wires monitoring and request-handling filters for servlet and reactive web applications. A
 * servlet app gets registrations for Rfc2109CookieFixFilter, ClientAbortExceptionIgnoreFilter,
 * BootMonitorCheckFilter and DBTimeProfileFilter, a plain FeatureFilter bean, and
 * CustomRequestMappingHandlerMapping for MVC. After construction, it checks every injected
 * FilterRegistrationBean so that none sits at exactly HIGHEST_PRECEDENCE. A reactive app gets only
 * reactive versions of the monitor check and feature filters.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.web.cookie.Rfc2109CookieFixFilter;
import cn.com.belrezo.ext.autoconfigure.web.mvc.CustomRequestMappingHandlerMapping;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.catalina.connector.Request;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.server.WebFilter;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
public class WebMvcMonitorAutoConfiguration {
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class BootMonitorCheckFilterConfigurationServlet {

        /**
         * Receives every FilterRegistrationBean in the context, including those from other
         * configurations such as the fail-fast and CSP registrations.
         */
        @Resource
        private List<FilterRegistrationBean> filters;

        @PostConstruct
        public void init() {
            // Startup fails if any registration uses exactly Integer.MIN_VALUE; an order of
            // HIGHEST_PRECEDENCE + 1 passes. That lowest slot is left to the character encoding
            // filter, which has to run first so request text decodes correctly.
            for (FilterRegistrationBean filter : filters) {
                if (filter.getOrder() == Ordered.HIGHEST_PRECEDENCE) {
                    throw new IllegalStateException("filter:[" + filter.getFilter().getClass().getName()
                            + "] 's order is too small, must bigger than Integer.MIN_VALUE(the order of OrderedCharacterEncodingFilter), if not, there will be chinese garbled");
                }
            }
        }

        /**
         * tomcat中，cookies相关配置信息放到这里
         */
        @Configuration
        @ConditionalOnClass(
                value = {
                        javax.servlet.Servlet.class,
                        DispatcherServlet.class,
                        WebMvcConfigurer.class,
                        Request.class
                }
        )
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
        public static class Rfc2019CookieFilterConfiguration {
            // Applies only when Tomcat's Request class is on the classpath, so servlet apps on
            // other containers skip this registration.
            @Bean
            public FilterRegistrationBean rfc2019CookieFilterConfigurer() {
                Rfc2109CookieFixFilter filter = new Rfc2109CookieFixFilter();
                FilterRegistrationBean registrationBean = new FilterRegistrationBean();
                registrationBean.setFilter(filter);
                List<String> urlPatterns = new ArrayList<String>();
                urlPatterns.add("/*");
                registrationBean.setUrlPatterns(urlPatterns);
                registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
                registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
                return registrationBean;
            }
        }

        /**
         * ClientAbortExceptionIgnoreFilter过滤ClientAbortException
         */
        @Configuration
        @ConditionalOnClass(
                value = {
                        javax.servlet.Servlet.class,
                        DispatcherServlet.class,
                        WebMvcConfigurer.class,
                        ClientAbortException.class
                }
        )
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
        public static class ClientAbortExceptionIgnoreFilterConfiguration {
            // Order 2 is the largest value registered in this class, so this filter runs after the
            // MIN_VALUE + 1, MIN_VALUE + 10 and -1 filters on the way in. It therefore wraps only
            // what follows it in the chain.
            @Bean
            public FilterRegistrationBean clientAbortExceptionIgnoreFilterConfigurer() {
                ClientAbortExceptionIgnoreFilter filter = new ClientAbortExceptionIgnoreFilter();
                FilterRegistrationBean registrationBean = new FilterRegistrationBean();
                registrationBean.setFilter(filter);
                List<String> urlPatterns = new ArrayList<String>();
                urlPatterns.add("/*");
                registrationBean.setUrlPatterns(urlPatterns);
                registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
                registrationBean.setOrder(2);
                return registrationBean;
            }
        }

        @Bean
        public FilterRegistrationBean bootMonitorCheckFilterConfigurer() {
            BootMonitorCheckFilter filter = new BootMonitorCheckFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/monitor/*");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
            return registrationBean;
        }

        /**
         * Order -1 places it after the HIGHEST_PRECEDENCE-based registrations but before the
         * order-2 client-abort registration.
         */
        @Bean
        public FilterRegistrationBean dbTimeProfileFilterConfigurer() {
            DBTimeProfileFilter filter = new DBTimeProfileFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(-1);
            return registrationBean;
        }

        /**
         * A plain Filter bean rather than a registration. Spring Boot registers it with the
         * default mapping and order, and the init check above never sees it.
         */
        @Bean
        public Filter featureFilter() {
            return new FeatureFilter();
        }

        /**
         * MVC maps handlers through {@link CustomRequestMappingHandlerMapping}, which also records the
         * provided @AdvancedFeignClient interfaces for the rpc-provider monitor.
         */
        @Bean
        public WebMvcRegistrations customRequestMappingRegistrations() {
            // Spring Boot's MVC configuration asks this bean for the handler mapping instead of
            // building the default RequestMappingHandlerMapping.
            return new WebMvcRegistrations() {
                @Override
                public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                    return new CustomRequestMappingHandlerMapping();
                }
            };
        }
    }


    /**
     * Reactive apps get only these two WebFilters, and the order check in the servlet
     * configuration does not run for them.
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public static class BootMonitorCheckFilterConfigurationReactive {

        /**
         * WebFlux applies WebFilter beans directly, with no registration bean or URL pattern, so
         * any path restriction has to come from the filter itself.
         */
        @Bean
        public WebFilter bootMonitorCheckFilterConfigurer() {
            return new BootMonitorCheckReactiveFilter();
        }

        @Bean
        public WebFilter featureFilter() {
            return new FeatureReactiveFilter();
        }

    }
}
