/*
 * Loads WebMvcCspReportAutoConfiguration once in a servlet context and once in a reactive context,
 * and posts a CSP report body to /csp/report through each host's filter. In the servlet case the
 * filter chain must never be called. In the reactive case the chain returns an error, so reaching
 * it fails the test. Both bodies must then appear in the captured console output.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.web.csp.CspReportReactiveFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A CSP report posted to /csp/report is logged and taken by the filter, in a servlet and in a
 * reactive host.
 */
@ExtendWith(OutputCaptureExtension.class)
class WebMvcCspReportAutoConfigurationTest {

    @Test
    void reportIsLoggedAndGoesNoFurther(CapturedOutput output) {
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(WebMvcCspReportAutoConfiguration.class))
                .run(context -> {
                    // Method and path must both match for the filter to treat the request as a
                    // report.
                    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/csp/report");
                    // Each host posts a distinct body so that the output check can tell the two
                    // logs apart.
                    request.setContent("{\"servlet\":1}".getBytes());
                    MockFilterChain chain = new MockFilterChain();
                    // The registration bean is looked up by type, so this context must hold
                    // exactly one FilterRegistrationBean.
                    context.getBean(FilterRegistrationBean.class).getFilter().doFilter(request, new MockHttpServletResponse(), chain);
                    // MockFilterChain records a request only when doFilter reaches it, so null
                    // means the filter ended the request itself.
                    assertThat(chain.getRequest()).isNull();
                });
        new ReactiveWebApplicationContextRunner().withConfiguration(AutoConfigurations.of(WebMvcCspReportAutoConfiguration.class))
                .run(context -> context.getBean(CspReportReactiveFilter.class).filter(MockServerWebExchange.from(
                        MockServerHttpRequest.post("/csp/report").body("{\"reactive\":1}")), e -> Mono.error(new AssertionError())).block());
        // Output is captured across both runs, so this one check covers both the servlet and the
        // reactive log line.
        assertThat(output).contains("{\"servlet\":1}", "{\"reactive\":1}");
    }
}
