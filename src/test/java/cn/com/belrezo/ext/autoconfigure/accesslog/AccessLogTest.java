/*
 * Checks the access-log auto-configuration for the servlet and reactive stacks. A list appender is
 * attached to the access logger, and each captured message is parsed as JSON. The servlet filter
 * comes from the registered FilterRegistrationBean and the reactive filter is looked up by type.
 * Every test expects exactly one line per request, including one that ends in an error.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AccessLogTest {

    /**
     * Cast to the Logback logger so an appender can be added to it directly.
     */
    private final Logger accessLogger = (Logger) LoggerFactory.getLogger("talrevex_access_log");
    private final ListAppender<ILoggingEvent> lines = new ListAppender<>();

    @BeforeEach
    void capture() {
        // Spring Boot's LOG_PATH places file logging under target; it is set before any context
        // starts.
        System.setProperty("LOG_PATH", "target/logs");
        // The appender must be started before it stores any events.
        lines.start();
        accessLogger.addAppender(lines);
    }

    @AfterEach
    void release() {
        // Detaching the appender keeps events from one test out of the next.
        accessLogger.detachAppender(lines);
    }

    private JSONObject onlyLine() {
        // Exactly one event is required, so a doubled or missing log line fails here.
        assertThat(lines.list).hasSize(1);
        return JSON.parseObject(lines.list.get(0).getFormattedMessage());
    }

    @Test
    void servletRequestGivesOneAccessLogLine() {
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AccessLogAutoConfiguration.class))
                .withPropertyValues("spring.application.name=shop")
                .run(context -> {
                    Filter filter = context.getBean(FilterRegistrationBean.class).getFilter();
                    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
                    // The query string is set separately and expected back in url_query, while
                    // url_path holds only the path.
                    request.setQueryString("id=7");
                    // Two forwarded addresses are given; the expected ip is the first one.
                    request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
                    MockHttpServletResponse response = new MockHttpServletResponse();
                    // The status is set before the filter runs and is expected back as rc 201.
                    response.setStatus(201);
                    filter.doFilter(request, response, new MockFilterChain());

                    JSONObject line = onlyLine();
                    assertThat(line.getString("app_name")).isEqualTo("shop");
                    assertThat(line.getString("url_path")).isEqualTo("/orders");
                    assertThat(line.getString("url_query")).isEqualTo("id=7");
                    assertThat(line.getIntValue("rc")).isEqualTo(201);
                    assertThat(line.getString("ip")).isEqualTo("10.1.2.3");
                });
    }

    @Test
    void reactiveRequestGivesOneAccessLogLineAfterTheChain() {
        new ReactiveWebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AccessLogAutoConfiguration.class))
                .withPropertyValues("spring.application.name=shop")
                .run(context -> {
                    AccessLogReactiveFilter filter = context.getBean(AccessLogReactiveFilter.class);
                    // The query part of the URI must stay out of url_path.
                    MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/items?page=2"));
                    // The chain first checks that nothing is logged yet, then sets 202. The line
                    // written afterwards must carry that status, which shows logging happens after
                    // the chain completes.
                    filter.filter(exchange, ex -> Mono.fromRunnable(() -> {
                        assertThat(lines.list).isEmpty();
                        ex.getResponse().setStatusCode(HttpStatus.ACCEPTED);
                    })).block();

                    JSONObject line = onlyLine();
                    assertThat(line.getString("url_path")).isEqualTo("/items");
                    assertThat(line.getIntValue("rc")).isEqualTo(202);
                });
    }

    @Test
    void reactiveRequestEndingWithAnErrorStillGivesAnAccessLogLine() {
        new ReactiveWebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AccessLogAutoConfiguration.class))
                .withPropertyValues("spring.application.name=shop")
                .run(context -> {
                    AccessLogReactiveFilter filter = context.getBean(AccessLogReactiveFilter.class);
                    MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/items"));
                    // The chain fails and block rethrows the error, yet the filter must still log
                    // exactly one line.
                    assertThatThrownBy(() -> filter.filter(exchange, ex -> Mono.error(new IllegalStateException("boom"))).block())
                            .hasMessage("boom");

                    assertThat(onlyLine().getString("url_path")).isEqualTo("/items");
                });
    }
}
