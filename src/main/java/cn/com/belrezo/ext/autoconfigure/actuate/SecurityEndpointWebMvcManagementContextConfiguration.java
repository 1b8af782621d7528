/*
 * Adds access checks, in the servlet management context, to actuator endpoints through
 * CustomMvcEndpointSecurityInterceptor. A static BeanPostProcessor gives each of the two actuator
 * handler mappings its own interceptor before the mapping initialises, both through
 * setInterceptors and by appending to the mapping's reflected adaptedInterceptors list. A servlet
 * Filter covers servlet endpoints. It builds path prefixes from the normalised management base
 * path and each endpoint's operation paths or root path. For any request matching a prefix, it
 * asks the interceptor's static canContinue whether the chain may run.
 */
package cn.com.belrezo.ext.autoconfigure.actuate;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties;
import org.springframework.boot.actuate.autoconfigure.web.ManagementContextConfiguration;
import org.springframework.boot.actuate.endpoint.ExposableEndpoint;
import org.springframework.boot.actuate.endpoint.web.ExposableWebEndpoint;
import org.springframework.boot.actuate.endpoint.web.PathMappedEndpoint;
import org.springframework.boot.actuate.endpoint.web.WebOperation;
import org.springframework.boot.actuate.endpoint.web.annotation.ServletEndpointsSupplier;
import org.springframework.boot.actuate.endpoint.web.servlet.ControllerEndpointHandlerMapping;
import org.springframework.boot.actuate.endpoint.web.servlet.WebMvcEndpointHandlerMapping;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 为actuator端点，提供安全控制<br>
 *
 */
@ManagementContextConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass(DispatcherServlet.class)
@EnableConfigurationProperties(WebEndpointProperties.class)
public class SecurityEndpointWebMvcManagementContextConfiguration {



        /**
         * Static so the post-processor can be created without first instantiating this
         * configuration class, as Spring expects for BeanPostProcessor bean methods.
         */
        @Bean
        public static BeanPostProcessor endpointHandlerMappingPostProcessor() {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean,
                        String beanName) throws BeansException {
                    if (bean instanceof WebMvcEndpointHandlerMapping) {
                        WebMvcEndpointHandlerMapping m = (WebMvcEndpointHandlerMapping) bean;
                        CustomMvcEndpointSecurityInterceptor customMvcEndpointSecurityInterceptor = new CustomMvcEndpointSecurityInterceptor();
                        // Replaces any configured interceptors with an array holding only this
                        // one.
                        m.setInterceptors(new Object[] {customMvcEndpointSecurityInterceptor});
                        // The private adaptedInterceptors field is located by name and read
                        // reflectively, so the same instance is also appended to the list the
                        // mapping consults at request time.
                        Field f = ReflectionUtils
                                .findField(m.getClass(), "adaptedInterceptors");
                        f.setAccessible(true);

                        @SuppressWarnings("unchecked")
                        List<HandlerInterceptor> adaptedInterceptors = (List<HandlerInterceptor>) ReflectionUtils
                                .getField(f, bean);
                        adaptedInterceptors.add(customMvcEndpointSecurityInterceptor);
                    }
                    else if (bean instanceof ControllerEndpointHandlerMapping) {
                        ControllerEndpointHandlerMapping m = (ControllerEndpointHandlerMapping) bean;
                        CustomMvcEndpointSecurityInterceptor customMvcEndpointSecurityInterceptor = new CustomMvcEndpointSecurityInterceptor();
                        m.setInterceptors(new Object[] {customMvcEndpointSecurityInterceptor});
                        Field f = ReflectionUtils
                                .findField(m.getClass(), "adaptedInterceptors");
                        f.setAccessible(true);

                        @SuppressWarnings("unchecked")
                        List<HandlerInterceptor> adaptedInterceptors = (List<HandlerInterceptor>) ReflectionUtils
                                .getField(f, bean);
                        adaptedInterceptors.add(customMvcEndpointSecurityInterceptor);
                    }
                    // Every bean is returned as the same object; only the two mapping types are
                    // altered.
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(Object bean,
                        String beanName) throws BeansException {
                    return bean;
                }
            };
        }


        @Bean
        public Filter servletEndpointSecurityfilter(ServletEndpointsSupplier servletEndpointsSupplier, WebEndpointProperties properties){
            List<String> pathes = new ArrayList<>();
            // Normalises the base path to start and end with a slash: null or "" becomes "/",
            // "actuator" becomes "/actuator/", "/actuator" becomes "/actuator/".
            String basePath = StringUtils.trimToEmpty(properties.getBasePath());
            if(!basePath.startsWith("/")){
                basePath = "/" + basePath;
            }
            if(!basePath.endsWith("/")){
                basePath = basePath + "/";
            }

            // Web endpoints contribute one prefix per operation, e.g. "/actuator/" + "foo" gives
            // "/actuator/foo". Path-mapped endpoints contribute their root path. Endpoints of
            // neither type add nothing.
            for (ExposableEndpoint endpoint : servletEndpointsSupplier.getEndpoints()) {
                if (endpoint instanceof ExposableWebEndpoint) {
                    for (WebOperation operation : ((ExposableWebEndpoint)endpoint).getOperations()) {
                            pathes.add(basePath + operation.getRequestPredicate().getPath());
                    }
                }
                else if (endpoint instanceof PathMappedEndpoint) {
                    pathes.add(basePath + ((PathMappedEndpoint) endpoint).getRootPath());
                }
            }
            return new ServletEndpointSecurityfilter(pathes);
        }

    static class ServletEndpointSecurityfilter implements Filter {

        /**
         * Prefixes fixed at construction; the list reference is kept as given.
         */
        private List<String> pathes;

        public ServletEndpointSecurityfilter(List<String> pathes){
            this.pathes = pathes;
        }

        @Override
        public void init(final FilterConfig filterConfig) throws ServletException {

        }

        @Override
        public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse)response;
            String pathInfo = req.getPathInfo();
            // Rebuilds the path as servlet path plus path info, e.g. "/actuator" and "/foo/x" give
            // "/actuator/foo/x". A null path info adds nothing.
            String requestPath = req.getServletPath() + (pathInfo == null ? "" : pathInfo);
            for(String path : pathes){
                // A plain prefix test, so the prefix "/actuator/foo" also matches
                // "/actuator/foobar". When several prefixes match, canContinue runs once per
                // match.
                if(requestPath.startsWith(path)){
                    boolean canContinue = CustomMvcEndpointSecurityInterceptor.canContinue(req, resp);
                    // On refusal the chain is not called and the response is left as canContinue
                    // left it.
                    if(!canContinue){
                        return;
                    }
                }
            }
            // Reached when no prefix matched or every matching check allowed the request.
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {

        }
    }
}
