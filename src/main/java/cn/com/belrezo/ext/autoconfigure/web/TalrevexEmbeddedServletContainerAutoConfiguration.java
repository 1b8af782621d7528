/*
 * Servlet-only auto-configuration, ordered before Spring Boot's own servlet web server factory
 * setup. It supplies a Jetty or Undertow factory when those libraries are on the classpath and no
 * factory exists yet. It then adds container customizers and a filter. Server settings bind into
 * TalrevexServerProperties, which this class hands to the Tomcat and Undertow customizers. A
 * static post-processor adds a Tomcat context customizer to each Tomcat factory after
 * initialization, and FailFastFilter is registered for every request path near the front of the
 * filter chain.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.core.TalrevexServerProperties;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.web.container.TalrevexTomcatContextCustomizer;
import cn.com.belrezo.ext.autoconfigure.web.container.JettyCustomizer;
import cn.com.belrezo.ext.autoconfigure.web.container.TomcatCustomizer;
import cn.com.belrezo.ext.autoconfigure.web.container.UndertowCustomizer;

import io.undertow.Undertow;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Loader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.xnio.SslClientAuthMode;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties({
        TalrevexServerProperties.class
})
@AutoConfigureBefore(ServletWebServerFactoryAutoConfiguration.class)
public class TalrevexEmbeddedServletContainerAutoConfiguration {

    // Bound through @EnableConfigurationProperties above and passed into the customizers this
    // class creates.
    @Resource
    private TalrevexServerProperties talrevexServerProperties;

    // Declares a Jetty factory only when the Jetty server, loader and webapp classes are present
    // and the current context has no ServletWebServerFactory. Because of @AutoConfigureBefore,
    // these nested configurations are evaluated ahead of Spring Boot's factory configuration.
    @Configuration
    @ConditionalOnClass({Servlet.class, Server.class, Loader.class, WebAppContext.class})
    @ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
    public static class EmbeddedJetty {

        @Bean
        public JettyServletWebServerFactory jettyEmbeddedServletContainerFactory() {
            return new JettyServletWebServerFactory();
        }
    }

    // Same pattern for Undertow, keyed on the Undertow and XNIO classes. SearchStrategy.CURRENT
    // ignores factories defined in parent contexts.
    @Configuration
    @ConditionalOnClass({Servlet.class, Undertow.class, SslClientAuthMode.class})
    @ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
    public static class EmbeddedUndertow {

        @Bean
        public UndertowServletWebServerFactory undertowEmbeddedServletContainerFactory() {
            return new UndertowServletWebServerFactory();
        }
    }

    // Created without any condition, unlike the Undertow and Jetty customizers, so this bean
    // exists even when another container is in use.
    @Bean
    public TomcatCustomizer tomcatCustomizer() {
        return new TomcatCustomizer(talrevexServerProperties);
    }

    // Registered only when an UndertowServletWebServerFactory bean is present, such as the one
    // EmbeddedUndertow declares.
    @Bean
    @ConditionalOnBean(UndertowServletWebServerFactory.class)
    public UndertowCustomizer undertowCustomizer() {
        return new UndertowCustomizer(talrevexServerProperties);
    }

    // Registered only alongside a Jetty factory, and unlike the other two customizers it receives
    // no server properties.
    @Bean
    @ConditionalOnBean(JettyServletWebServerFactory.class)
    public JettyCustomizer jettyCustomizer() {
        return new JettyCustomizer();
    }

    // Static, so the container can create it without first instantiating this configuration and
    // its injected properties. Its methods are typed to ConfigurableWebServerFactory, and getOrder
    // returns 0.
    @Bean
    public static SpecifiedBeanPostProcessor servletContainerBeanPostProcessor() {
        return new SpecifiedBeanPostProcessor<ConfigurableWebServerFactory>() {

            @Override
            public int getOrder() {
                return 0;
            }

            @Override
            public Class<ConfigurableWebServerFactory> getBeanType() {
                return ConfigurableWebServerFactory.class;
            }

            @Override
            public Object postProcessBeforeInitialization(ConfigurableWebServerFactory bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(ConfigurableWebServerFactory bean, String beanName) {
                // Only Tomcat factories receive TalrevexTomcatContextCustomizer; Jetty and
                // Undertow factories are returned untouched.
                if (bean instanceof TomcatServletWebServerFactory) {
                    TomcatServletWebServerFactory tb = (TomcatServletWebServerFactory) bean;
                    tb.addContextCustomizers(new TomcatContextCustomizer[]{new TalrevexTomcatContextCustomizer()});
                }
                return bean;
            }
        };
    }

    // Order HIGHEST_PRECEDENCE + 1 puts this filter just after the lowest possible order. The
    // startup check in WebMvcMonitorAutoConfiguration rejects any registration at exactly
    // HIGHEST_PRECEDENCE. With REQUEST dispatch only, forwards, includes and error dispatches skip
    // the fail-fast check.
    @Bean
    public FilterRegistrationBean getFailFastFilter() {
        FailFastFilter filter = new FailFastFilter();
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(filter);
        List<String> urlPatterns = new ArrayList<>();
        urlPatterns.add("/*");
        registrationBean.setUrlPatterns(urlPatterns);
        registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
        registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        return registrationBean;
    }
}
