/*
 * Tests the devtools filter in its servlet and reactive forms, plus a startup step that sets
 * spring.devtools.restart.enabled. With restart disabled, /devtools/check answers JSON saying hot
 * restart is not possible and naming the setting that prevents it, /devtools/restart reports that
 * no restart is running, and other paths go on to the next filter or handler. The startup test
 * shows that an explicit system property is kept and a missing one is filled in with false.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;

class DevToolsTest {

    /**
     * Sends a GET through the filter and returns the JSON body, or null when the filter wrote
     * nothing, which here means the request was passed on to the chain.
     */
    private static JSONObject get(Filter filter, String uri, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        // The body counts as empty only when both the content length is 0 and the content string
        // is empty; any other body is parsed as JSON.
        return response.getContentLength() == 0 && response.getContentAsString().isEmpty()
                ? null : JSON.parseObject(response.getContentAsString());
    }

    @Test
    void checkEndpointTellsWhyHotRestartIsOffAndOtherPathsPassOn() {
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DevToolsAutoConfiguration.class))
                .withPropertyValues("spring.devtools.restart.enabled=false")
                .run(context -> {
                    // The servlet filter is taken from the registration bean named
                    // bootDevToolsFilterConfigurer.
                    Filter filter = context.getBean("bootDevToolsFilterConfigurer", FilterRegistrationBean.class).getFilter();
                    JSONObject check = get(filter, "/devtools/check", new MockFilterChain());
                    assertThat(check.getBoolean("canHotRestart")).isFalse();
                    assertThat(check.getString("message")).contains("spring.devtools.restart.enabled=false");
                    assertThat(get(filter, "/devtools/restart", new MockFilterChain()).getBoolean("hotRestarting")).isFalse();

                    MockFilterChain chain = new MockFilterChain();
                    assertThat(get(filter, "/devtools/other", chain)).isNull();
                    // MockFilterChain records the request it receives, so a non-null request shows
                    // the filter passed /devtools/other on.
                    assertThat(chain.getRequest()).isNotNull();
                });
    }

    @Test
    void startSwitchesRestartOffUnlessAlreadySet() {
        String key = "spring.devtools.restart.enabled";
        SpringApplication application = new SpringApplication(DevToolsTest.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        // An explicit true set before the run is left untouched by the startup step.
        System.setProperty(key, "true");
        application.run().close();
        assertThat(System.getProperty(key)).isEqualTo("true");
        // Once the property is cleared, the next run fills in false; the clearing has to happen
        // between the two runs for this check to mean anything.
        System.clearProperty(key);
        application.run().close();
        assertThat(System.getProperty(key)).isEqualTo("false");
    }

    @Test
    void reactiveCheckAnswersTheSameAndOtherPathsPassOn() {
        new ReactiveWebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DevToolsAutoConfiguration.class))
                .withPropertyValues("spring.devtools.restart.enabled=false")
                .run(context -> {
                    BootDevToolsReactiveFilter filter = context.getBean(BootDevToolsReactiveFilter.class);
                    MockServerWebExchange check = MockServerWebExchange.from(MockServerHttpRequest.get("/devtools/check"));
                    // The chain given here fails the test if called, so a completed answer shows
                    // the filter handled /devtools/check itself.
                    filter.filter(check, ex -> Mono.error(new AssertionError("passed on"))).block();
                    JSONObject answer = JSON.parseObject(check.getResponse().getBodyAsString().block());
                    assertThat(answer.getBoolean("canHotRestart")).isFalse();
                    assertThat(answer.getString("message")).contains("spring.devtools.restart.enabled=false");

                    // The flag is set inside a lambda, so it needs a mutable holder.
                    AtomicBoolean passedOn = new AtomicBoolean();
                    // For a path the filter does not own, the chain's Mono runs and sets the flag.
                    filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/devtools/other")),
                            ex -> Mono.fromRunnable(() -> passedOn.set(true))).block();
                    assertThat(passedOn).isTrue();
                });
    }
}
