/*
 * Runs a MockMvc slice with WebMvcMonitorAutoConfiguration and two controllers of its own, and
 * checks what that configuration adds. This covers the /monitor/check and /monitor/feature
 * endpoints, swallowing of client aborts, removal of a cookie domain's leading dot, and mapping of
 * an AdvancedFeignClient implementation through its interface. A separate context runner checks
 * that startup fails on a filter with the highest precedence. The status test changes the static
 * ServerStatusHolder and restores the earlier value in finally, so other tests see it unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcProviderScan;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.Ordered;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.filter.CharacterEncodingFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@WebMvcTest
@ContextConfiguration(classes = {WebMvcMonitorAutoConfigurationTest.App.class, WebMvcMonitorAutoConfigurationTest.GreetingController.class})
@ImportAutoConfiguration(WebMvcMonitorAutoConfiguration.class)
class WebMvcMonitorAutoConfigurationTest {

    // Neither this interface nor GreetingController declares a request mapping, yet the test
    // expects /greeting/hi to reach hi, so the mapping must come from the configuration.
    @AdvancedFeignClient("greeting")
    interface Greeting {
        String hi(@RequestParam("name") String name);
    }

    @RestController
    static class GreetingController implements Greeting {
        @Override
        public String hi(String name) {
            return "hi " + name;
        }
    }

    @RestController
    static class App {
        @GetMapping("/abort")
        String abort() throws ClientAbortException {
            // This is the client-aborted case; the test expects status 200, so the configuration
            // must swallow this exception instead of answering with an error.
            throw new ClientAbortException("Broken pipe");
        }

        @GetMapping("/boom")
        String boom() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/cookie")
        void cookie(HttpServletResponse response) {
            Cookie cookie = new Cookie("c", "v");
            // A leading dot is the RFC 2109 form of a domain; the test expects the response to
            // carry example.com instead.
            cookie.setDomain(".example.com");
            response.addCookie(cookie);
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void monitorCheckAnswersFromTheServerStatus() throws Exception {
        // The holder is static and shared across the JVM, so its state is saved before the test
        // changes it.
        boolean before = ServerStatusHolder.isInService();
        try {
            ServerStatusHolder.setInService(false);
            // Out of service must give 503 with the body OutOfService; in service must give 200
            // with OK.
            mvc.perform(get("/monitor/check")).andExpect(status().isServiceUnavailable()).andExpect(content().string("OutOfService"));
            ServerStatusHolder.setInService(true);
            mvc.perform(get("/monitor/check")).andExpect(status().isOk()).andExpect(content().string("OK"));
        } finally {
            ServerStatusHolder.setInService(before);
        }
        // Only checks that the feature text contains a spring-boot= entry, not what value follows
        // it.
        mvc.perform(get("/monitor/feature")).andExpect(content().string(org.hamcrest.Matchers.containsString("spring-boot=")));
    }

    @Test
    void clientAbortIsSwallowedAndOtherErrorsPropagate() throws Exception {
        mvc.perform(get("/abort")).andExpect(status().isOk());
        // MockMvc rethrows an unhandled exception wrapped in another, so the test checks the root
        // cause and not the thrown type.
        assertThatThrownBy(() -> mvc.perform(get("/boom"))).hasRootCauseInstanceOf(IllegalStateException.class);
    }

    @Test
    void cookieDomainLosesItsRfc2109LeadingDot() throws Exception {
        mvc.perform(get("/cookie")).andExpect(cookie().domain("c", "example.com"));
    }

    @Test
    void advancedFeignClientImplementationIsMappedFromItsInterfaceAndRecorded() throws Exception {
        mvc.perform(get("/greeting/hi").param("name", "bob")).andExpect(content().string("hi bob"));
        // The implemented interface's full name must show up in RpcProviderScan's static monitor
        // info once the slice has started.
        assertThat(RpcProviderScan.getRpcMonitorInfo()).contains(Greeting.class.getName());
    }

    @Test
    void startupFailsWhenAFilterTakesTheHighestPrecedence() {
        // Uses its own runner, because a context that fails to start cannot be checked through the
        // shared MockMvc slice.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(WebMvcMonitorAutoConfiguration.class))
                .withBean(FilterRegistrationBean.class, () -> {
                    FilterRegistrationBean<CharacterEncodingFilter> bean = new FilterRegistrationBean<>(new CharacterEncodingFilter());
                    // HIGHEST_PRECEDENCE is the order the startup check rejects, and its message
                    // names the offending filter class inside filter:[...].
                    bean.setOrder(Ordered.HIGHEST_PRECEDENCE);
                    return bean;
                })
                .run(context -> assertThat(context).getFailure().getRootCause().isInstanceOf(IllegalStateException.class)
                        .hasMessageContaining("filter:[" + CharacterEncodingFilter.class.getName() + "]"));
    }
}
