/*
 * Runs MongoTemplate against an in-memory Mongo server with Sleuth tracing and the Sleuth Mongo
 * configuration, collecting the names of finished spans. An operation with no active trace must
 * produce no span, while an operation inside a started root span must produce a client span named
 * after the operation. The server is shut down whatever the outcome.
 */
package cn.com.belrezo.ext.autoconfigure.data.mongodb;

import brave.Span;
import brave.Tracer;
import brave.handler.FinishedSpanHandler;
import brave.handler.MutableSpan;
import brave.propagation.TraceContext;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.sleuth.autoconfig.TraceAutoConfiguration;
import org.springframework.data.mongodb.core.MongoTemplate;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class SpringDataMongodbTest {

    @Test
    void mongoOperationsInsideATraceGetAClientSpan() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // bind() picks a free port, which is then placed into the connection URI.
        InetSocketAddress address = server.bind();
        // The span handler adds to this list while the test reads it, so a thread-safe list is
        // used.
        List<String> spans = new CopyOnWriteArrayList<>();
        try {
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(MongoAutoConfiguration.class, MongoDataAutoConfiguration.class,
                            AopAutoConfiguration.class, TraceAutoConfiguration.class, SpringDataMongodbConfigurable.SleuthMongodbConfiguration.class))
                    .withPropertyValues("spring.data.mongodb.uri=mongodb://127.0.0.1:" + address.getPort() + "/shop")
                    .withBean(FinishedSpanHandler.class, () -> new FinishedSpanHandler() {
                        @Override
                        public boolean handle(TraceContext context, MutableSpan span) {
                            spans.add(span.name());
                            // Returning true lets the span continue to any later handler instead
                            // of being dropped.
                            return true;
                        }
                    })
                    .run(context -> {
                        Tracer tracer = context.getBean(Tracer.class);
                        MongoTemplate template = context.getBean(MongoTemplate.class);
                        template.save(new org.bson.Document("sku", "A1"), "orders");
                        // The save ran with no trace in scope, so no span may have been recorded
                        // for it.
                        assertThat(spans).isEmpty();
                        Span root = tracer.newTrace().name("root").start();
                        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(root)) {
                            assertThat(template.findAll(org.bson.Document.class, "orders")).hasSize(1);
                        } finally {
                            // The root span is finished after the traced call, so its own name
                            // also lands in the list; that is why the check below uses contains
                            // rather than an exact match.
                            root.finish();
                        }
                        // Span names take the form Mongodb:/ followed by the operation name, here
                        // findAll.
                        assertThat(spans).contains("Mongodb:/findAll");
                    });
        } finally {
            // Shutting down in finally frees the port even when an assertion fails.
            server.shutdownNow();
        }
    }
}
