/*
 * Spring Boot auto-configuration, active only when TransmittableThreadLocal is on the classpath,
 * that wires service-group propagation into the application. It registers an inbound filter for
 * servlet or reactive web apps, a Feign request interceptor that forwards the current group key as
 * a header, and a post-processor for CloseableHttpAsyncClient setups; each nested configuration is
 * gated on the classes it needs. Class-based AOP proxying is also switched on.
 */
package cn.com.belrezo.ext.autoconfigure.grouping;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ReactiveServiceGroupFilter;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupFilter;
import cn.com.belrezo.ext.autoconfigure.grouping.httpclient.ServiceGroupHttpAsyncClientPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.netflix.hystrix.HystrixCommand;

import feign.RequestInterceptor;
import feign.hystrix.HystrixFeign;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.Ordered;

@Configuration
@ConditionalOnClass(TransmittableThreadLocal.class)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class ServiceGroupAutoConfiguration {

    @Configuration
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class ServiceGroupFilterConfigurationServlet {

        @Bean
        public ServiceGroupFilter serviceGroupFilter() {
            return new ServiceGroupFilter();
        }

        @Bean
        public FilterRegistrationBean serviceGroupFilterConfigurer(
                ServiceGroupFilter serviceGroupFilter) {

            final FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(serviceGroupFilter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // REQUEST only, so forwards, includes and error dispatches do not run the filter
            // again.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // LOWEST_PRECEDENCE is Integer.MAX_VALUE, so this is -2147483644, which equals
            // HIGHEST_PRECEDENCE + 4 and places the filter near the front of the chain.
            registrationBean.setOrder(-Ordered.LOWEST_PRECEDENCE + 3);
            return registrationBean;
        }

    }

    @Configuration
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    static class ServiceGroupFilterConfigurationReactive {

        @Bean
        public ReactiveServiceGroupFilter reactiveServiceGroupFilter() {
            return new ReactiveServiceGroupFilter();
        }

    }

    @Configuration
    @ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
    public class ServiceGroupFeignConfiguration {

        @Bean
        public RequestInterceptor serviceGroupFeignRequestInterceptor() {
            // Runs for each outgoing Feign request; a blank or missing group key adds no header.
            return template -> {
                String groupKey = ServiceGroupContext.getCurrentGroupKey();
                if (StringUtils.isNotBlank(groupKey)) {
                    template.header("_talrevexServiceGroupKey", groupKey);
                }
            };
        }

    }

    @Configuration
    @ConditionalOnClass(CloseableHttpAsyncClient.class)
    public static class ServiceGroupHttpAsyncClientPostProcessorConfiguration {

        /**
         * Static, so Spring can create this post-processor without first instantiating the
         * enclosing configuration class.
         */
        @Bean
        public static SpecifiedBeanPostProcessor serviceGroupHttpAsyncClientPostProcessor() {
            return new ServiceGroupHttpAsyncClientPostProcessor();
        }

    }

}
