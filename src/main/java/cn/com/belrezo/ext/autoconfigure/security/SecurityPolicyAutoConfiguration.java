/*
 * For servlet applications, defines the XSS and file-upload policy beans and the SecurityFilter
 * unconditionally. The CSRF policy is added, both as a bean and as a Spring MVC interceptor, only
 * when the property is true. The filter itself is registered through a FilterRegistrationBean that
 * sets its URL pattern and dispatch type.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.security.config.SecurityPolicyProperties;
import cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy.CsrfDefensivePolicy;
import cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy.FileUploudDefensivePolicy;
import cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy.XssDefensivePolicy;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Servlet applications get the defensive policies (XSS, file upload; CSRF when
 * talrevex.security.csrf.enable=true) and the SecurityFilter that runs them.
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(SecurityPolicyProperties.class)
public class SecurityPolicyAutoConfiguration {

    @Bean
    public XssDefensivePolicy xssDefensivePolicy() {
        return new XssDefensivePolicy();
    }

    @Bean
    public FileUploudDefensivePolicy fileUploudDefensivePolicy() {
        return new FileUploudDefensivePolicy();
    }

    @Bean
    public SecurityFilter securityFilter() {
        return new SecurityFilter();
    }

    @Configuration
    @ConditionalOnProperty(name = "talrevex.security.csrf.enable", havingValue = "true")
    public static class CsrfConfiguration implements WebMvcConfigurer {

        @Bean
        public CsrfDefensivePolicy csrfDefensivePolicy() {
            return new CsrfDefensivePolicy();
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // In a @Configuration class this call goes through the proxied bean method, so the
            // registered interceptor is the same singleton as the csrfDefensivePolicy bean.
            registry.addInterceptor(csrfDefensivePolicy());
        }
    }

    @Bean
    public FilterRegistrationBean<SecurityFilter> securityFilterRegistration(SecurityFilter securityFilter) {
        FilterRegistrationBean<SecurityFilter> registrationBean = new FilterRegistrationBean<>(securityFilter);
        registrationBean.addUrlPatterns("/*");
        // REQUEST only: forwards, includes, error dispatches and async dispatches skip the filter,
        // so each client request is checked once.
        registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
        return registrationBean;
    }
}
