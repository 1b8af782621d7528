package cn.com.belrezo.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import zipkin2.Span;
import zipkin2.reporter.Reporter;

/**
 * The host's span reporter: finished Sleuth spans are written to the log instead of a Zipkin server.
 */
@Configuration
public class ExampleSpanReporter {

    private static final Logger log = LoggerFactory.getLogger(ExampleSpanReporter.class);

    @Bean
    public Reporter<Span> loggingSpanReporter() {
        // Writes one info line per finished span, so log volume grows with traffic.
        return span -> log.info("span {}", span);
    }
}
