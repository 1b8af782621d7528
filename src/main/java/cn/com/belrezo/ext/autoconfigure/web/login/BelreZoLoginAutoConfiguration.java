/*
 * Applies only to servlet web applications that already define a LoginStateManager bean, and binds
 * the talrevex.login properties. It defines the login state service and interceptor as beans. The
 * interceptor is registered with Spring MVC for every path, since no patterns are given.
 */
package cn.com.belrezo.ext.autoconfigure.web.login;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Servlet applications that declare a {@link LoginStateManager} get the login check: the
 * {@link BelreZoLoginInterceptor} runs before each handler with the state kept by
 * {@link LoginStateService}.
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnBean(LoginStateManager.class)
@EnableConfigurationProperties(BelreZoLoginProperties.class)
public class BelreZoLoginAutoConfiguration implements WebMvcConfigurer {

    @Bean
    public LoginStateService loginStateService() {
        return new LoginStateService();
    }

    @Bean
    public BelreZoLoginInterceptor belreZoLoginInterceptor() {
        return new BelreZoLoginInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // In a @Configuration class this call returns the container's singleton, so the
        // interceptor registered is the same bean that received its injected dependencies.
        registry.addInterceptor(belreZoLoginInterceptor());
    }
}
