/*
 * Servlet-only auto-configuration ordered before Spring Boot's own servlet web server factory
 * configuration. It supplies a Jetty or Undertow factory when that server's classes are present
 * and no factory bean exists yet. It registers container customizers built from
 * TalrevexServerProperties, adds a Tomcat context customizer to Tomcat factories through a
 * post-processor, and registers FailFastFilter for all request URLs.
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
import org.xnio.SslClientAuthMode;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(TalrevexServerProperties.class)
@AutoConfigureBefore(ServletWebServerFactoryAutoConfiguration.class)
public class TalrevexEmbeddedServletContainerAutoConfiguration {

    /**
     * Injected into the configuration instance, so the customizer bean methods that read it are
     * instance methods.
     */
    @Resource
    private TalrevexServerProperties talrevexServerProperties;

    /**
     * Nested configuration if Jetty is being used.
     */
    @Configuration
    @ConditionalOnClass({Servlet.class, Server.class, Loader.class, WebAppContext.class})
    @ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
    public static class EmbeddedJetty {

        // Created only when the Jetty classes are on the classpath and the current context, not
        // any parent, has no ServletWebServerFactory.
        @Bean
        public JettyServletWebServerFactory jettyEmbeddedServletContainerFactory() {
            return new JettyServletWebServerFactory();
        }

    }

    /**
     * Nested configuration if Undertow is being used.
     */
    @Configuration
    @ConditionalOnClass({Servlet.class, Undertow.class, SslClientAuthMode.class})
    @ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
    public static class EmbeddedUndertow {

        // Same rule as the Jetty factory, keyed on the Undertow and XNIO classes.
        @Bean
        public UndertowServletWebServerFactory undertowEmbeddedServletContainerFactory() {
            return new UndertowServletWebServerFactory();
        }

    }


    /**
     * Registered without a condition, unlike the Undertow and Jetty customizers, and built from
     * the shared server properties.
     */
    @Bean
    public TomcatCustomizer tomcatCustomizer() {
        return new TomcatCustomizer(talrevexServerProperties);
    }


    /**
     * Only registered when an Undertow factory bean is already defined, such as the one from the
     * nested Undertow configuration.
     */
    @Bean
    @ConditionalOnBean(UndertowServletWebServerFactory.class)
    public UndertowCustomizer undertowCustomizer() {
        return new UndertowCustomizer(talrevexServerProperties);
    }

    /**
     * Only registered when a Jetty factory bean is already defined; it takes no server properties.
     */
    @Bean
    @ConditionalOnBean(JettyServletWebServerFactory.class)
    public JettyCustomizer jettyCustomizer() {
        return new JettyCustomizer();
    }

    /**
     * Static, so Spring can create this post-processor without first instantiating the enclosing
     * configuration and its injected properties.
     */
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
                // Nothing is done before initialization; the factory is returned as given.
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(ConfigurableWebServerFactory bean, String beanName) {
                // Only Tomcat factories receive the extra context customizer; Jetty and Undertow
                // factories pass through unchanged.
                if (bean instanceof TomcatServletWebServerFactory) {
                    TomcatServletWebServerFactory tb = (TomcatServletWebServerFactory) bean;

                    tb.addContextCustomizers(new TomcatContextCustomizer[]{new TalrevexTomcatContextCustomizer()});
                }
                return bean;
            }
        };
    }

    @Bean
    public FilterRegistrationBean getFailFastFilter() {
        FailFastFilter failFastFilter = new FailFastFilter();
        FilterRegistrationBean bean = new FilterRegistrationBean();
        bean.setFilter(failFastFilter);
        List<String> urlPatterns = new ArrayList<String>();

        urlPatterns.add("/*");
        bean.setUrlPatterns(urlPatterns);
        // Limited to REQUEST dispatches, so forwards, includes and error dispatches do not run the
        // filter again.
        bean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
        // -2147483647 is Integer.MIN_VALUE + 1, one step above the highest precedence, so this
        // filter runs before almost every other registered filter.
        bean.setOrder(-2147483647);
        return bean;
    }

}
