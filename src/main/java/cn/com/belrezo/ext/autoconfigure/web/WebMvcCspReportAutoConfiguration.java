/*
 * Registers a content-security-policy report logger when talrevex.server.internal-mode is absent
 * or equals "false"; any other value disables everything here. In a servlet app, CspReportFilter
 * is mapped to /csp/report and writes each POST body to the talrevexCspReportLog logger. A
 * reactive app gets CspReportReactiveFilter instead. The servlet filter never calls the chain, so
 * requests mapped to it end inside the filter.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.talrevex.boot.utils.RequestUtils;
import cn.com.belrezo.ext.autoconfigure.web.csp.CspReportReactiveFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@AutoConfigureAfter(WebMvcAutoConfiguration.class)
@ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
public class WebMvcCspReportAutoConfiguration {
    @Configuration
    @ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class CspReportFilterConfiguration {
        @Bean
        public FilterRegistrationBean cspReportFilterConfigurer() {
            CspReportFilter filter = new CspReportFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/csp/report");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
            return registrationBean;
        }
    }

    /**
     * Reactive counterpart; each nested configuration carries its own web application type.
     */
    @Configuration
    @ConditionalOnProperty(value = "talrevex.server.internal-mode", havingValue = "false", matchIfMissing = true)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public static class CspReportReactiveFilterConfiguration {
        @Bean
        @Order(Ordered.HIGHEST_PRECEDENCE + 10)
        public CspReportReactiveFilter cspReportReactiveFilter() {
            return new CspReportReactiveFilter();
        }
    }

    public static class CspReportFilter implements Filter {
        /**
         * Looked up by a fixed name rather than by class, so logging configuration can route CSP
         * reports on their own.
         */
        private final static Logger cspReportLogger = LoggerFactory.getLogger("talrevexCspReportLog");

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            // The body is read only when INFO is enabled for this logger; otherwise the request is
            // neither read nor logged.
            if (cspReportLogger.isInfoEnabled()) {
                String uri = RequestUtils.getRequestPath(request);
                // A GET or any other non-POST request to /csp/report is not logged. Since the
                // chain is never called, it gets no servlet handling either.
                if (uri.equals("/csp/report") && request.getMethod().equalsIgnoreCase("POST")) {
                    // IOUtils.toString(InputStream) without a charset decodes with the platform
                    // default encoding and buffers the whole body into one string.
                    String json = IOUtils.toString(request.getInputStream());
                    cspReportLogger.info(json);
                }
            }
        }

        @Override
        public void destroy() {
        }
    }
}
