/*
 * Exercises perf-test routing end to end. Threads marked through InternalPerfTestContext must
 * reach shadow JDBC pools and the shadow Redis database, leave footprints in etcd, and have HTTP
 * requests marked or rejected by a filter. A static temp directory holds an empty
 * autoconfig/perftest.properties. @BeforeAll builds a class loader over that directory, and both
 * the runner and every SpringApplication here load resources through it. Every markAsPerfTest is
 * paired with markAsNormal in a finally block, so the mark does not leak to later code on the same
 * thread. The last test starts this class's main in a separate JVM and checks what it prints.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.data.etcd.EtcdAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.datasource.TalrevexDataSourceAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.datasource.TalrevexDataSourceEndpoint;
import cn.com.belrezo.ext.autoconfigure.initserver.BeanPostProcessorOfSpecified;
import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFootFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestRejectProperties;
import cn.com.belrezo.ext.autoconfigure.perftest.httpclient.HttpAsyncClientWrapper;

import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.cloud.autoconfigure.ConfigurationPropertiesRebinderAutoConfiguration;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * Needs etcd on 127.0.0.1:2379 (footprints) and Redis on 127.0.0.1:6379.
 */
class PerfTestAutoConfigurationTest {

    private static final String REAL_URL = "jdbc:h2:mem:/ptacreal;DB_CLOSE_DELAY=-1";
    private static final String SHADOW_URL = "jdbc:h2:mem:/ptacshadow;DB_CLOSE_DELAY=-1";
    /**
     * The nanoTime suffix keeps the scene distinct between runs. Footprint paths and the Redis key
     * built from it therefore do not collide with leftovers in the shared etcd and Redis.
     */
    private static final String SCENE = "ptac" + System.nanoTime();

    @TempDir
    static Path resources;
    private static ClassLoader loader;

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner().withClassLoader(loader)
            .withConfiguration(AutoConfigurations.of(EtcdAutoConfiguration.class, PerfTestAutoConfiguration.class,
                    TalrevexPerftestAutoConfiguration.class))
            .withPropertyValues("spring.application.name=perf-test");

    @BeforeAll
    static void perfTestResource() throws Exception {
        Files.createDirectories(resources.resolve("autoconfig"));
        // An empty file that can be resolved as the class-path resource
        // autoconfig/perftest.properties through loader.
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        loader = new URLClassLoader(new URL[]{resources.toUri().toURL()}, PerfTestAutoConfigurationTest.class.getClassLoader());
    }

    /**
     * Creates table t holding one row that names its database. DB_CLOSE_DELAY=-1 in both URLs
     * keeps an H2 in-memory database alive after its pool closes, so the rows survive.
     */
    private static HikariDataSource pool(String url, String who) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(url);
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("create table t (who varchar(20))");
        jdbc.update("insert into t values (?)", who);
        return ds;
    }

    @Test
    void perfTestThreadsUseTheShadowOfEachPoolAndRefreshedSettingsReachThePool() {
        // Seeds the shadow database with the row "shadow" and closes the pool; the data stays
        // because of DB_CLOSE_DELAY=-1.
        pool(SHADOW_URL, "shadow").close();
        // The talrevex.datasource.order pool and the user's hikari pool both point at REAL_URL.
        // demo.url and demo.url.shade pair that URL with SHADOW_URL, and later steps change
        // demo.url.shade and expect the routing pool to follow.
        runner.withConfiguration(AutoConfigurations.of(InitServerAutoConfiguration.class, TalrevexDataSourceAutoConfiguration.class))
                .withPropertyValues("talrevex.datasource.order.url=" + REAL_URL, "demo.url=" + REAL_URL,
                        "demo.url.shade=" + SHADOW_URL, "server.port=0")
                .withBean("hikari", HikariDataSource.class, () -> pool(REAL_URL, "real"))
                .run(context -> {
                    // Both pools share the real database. On the second pass, the real table still
                    // holding only "real" proves the first pass's insert went to the shadow.
                    for (String name : asList("orderDataSource", "hikari")) {
                        JdbcTemplate jdbc = new JdbcTemplate(context.getBean(name, DataSource.class));
                        assertThat(jdbc.queryForList("select who from t", String.class)).containsExactly("real");
                        InternalPerfTestContext.markAsPerfTest(SCENE, false);
                        try {
                            // Runs while marked, so the row lands in the shadow table next to
                            // "shadow".
                            jdbc.update("insert into t values (?)", name);
                            assertThat(jdbc.queryForList("select who from t", String.class)).contains("shadow", name);
                        } finally {
                            InternalPerfTestContext.markAsNormal();
                        }
                    }
                    PerfTestFootMarker marker = context.getBean(PerfTestFootMarker.class);
                    // Shadow use is recorded in etcd under /perftest/<scene>/dbUrl/<shadow url>.
                    assertThat(marker.getMarks(SCENE)).containsKey("/perftest/" + SCENE + "/dbUrl/" + SHADOW_URL);
                    // Clears this scene's footprints so the later shadow query can record again.
                    marker.removeMark(SCENE);

                    // Changes only the property; the event makes the pool rebind. The assertion
                    // then reads maxIdle from the dbcp2 pool behind the routing wrapper, showing
                    // the refresh reached it.
                    TestPropertyValues.of("talrevex.datasource.order.max-idle=3").applyTo(context);
                    context.publishEvent(new EnvironmentChangeEvent(context, Collections.singleton("talrevex.datasource.order.max-idle")));
                    DataSource pool = context.getBean("orderDataSource", PerfTestRoutingDataSource.class).getOriginalDataSource();
                    assertThat(((BasicDataSource) pool).getMaxIdle()).isEqualTo(3);

                    // Keeps a reference to the current shadow pool so the test can check it gets
                    // closed once it is replaced.
                    DataSource shadow = context.getBean("orderDataSource", PerfTestRoutingDataSource.class).getShadeDataSource();
                    // Adding ;IFEXISTS=TRUE gives a different shadow URL. It only opens an
                    // existing database, and the seeded shadow database already exists.
                    TestPropertyValues.of("demo.url.shade=" + SHADOW_URL + ";IFEXISTS=TRUE").applyTo(context);
                    context.publishEvent(new EnvironmentChangeEvent(context, Collections.singleton("demo.url.shade")));
                    InternalPerfTestContext.markAsPerfTest(SCENE, false);
                    try {
                        // Still finds "shadow", so the rebuilt shadow pool points at the same
                        // database.
                        assertThat(new JdbcTemplate(context.getBean("orderDataSource", DataSource.class))
                                .queryForList("select who from t", String.class)).contains("shadow");
                    } finally {
                        InternalPerfTestContext.markAsNormal();
                    }
                    marker.removeMark(SCENE);
                    // The replaced shadow pool must be closed, not left open beside its successor.
                    assertThat(((BasicDataSource) shadow).isClosed()).isTrue();
                });
    }

    /**
     * A plain DataSourceAutoConfiguration host with the configuration-properties rebinder, so a
     * refresh event reaches the Hikari pool through the perf-test wrapper.
     */
    @Configuration
    @ImportAutoConfiguration({DataSourceAutoConfiguration.class, EtcdAutoConfiguration.class, PerfTestAutoConfiguration.class,
            ConfigurationPropertiesRebinderAutoConfiguration.class})
    @Import(BeanPostProcessorOfSpecified.class)
    static class HikariHost {
    }

    @Test
    void aRefreshLeavesTheWrappedMainPoolOpen() {
        SpringApplication application = new SpringApplication(HikariHost.class);
        application.setResourceLoader(new DefaultResourceLoader(loader));
        // a servlet application, which the environment defaults are for, without a server
        application.setApplicationContextClass(AnnotationConfigApplicationContext.class);
        application.setWebApplicationType(WebApplicationType.SERVLET);
        // The embedded H2 URL gives DataSourceAutoConfiguration a Hikari pool to build.
        try (ConfigurableApplicationContext context = application.run("--spring.datasource.url=jdbc:h2:mem:/ptacrefresh")) {
            // An empty set of changed keys still goes through the rebinder. The query afterwards
            // fails if that refresh closed the wrapped pool.
            context.publishEvent(new EnvironmentChangeEvent(context, Collections.emptySet()));
            assertThat(context.getBean(DataSource.class)).isInstanceOf(PerfTestRoutingDataSourceForHikari.class);
            assertThat(new JdbcTemplate(context.getBean(DataSource.class)).queryForObject("select 1", Integer.class)).isEqualTo(1);
        }
    }

    @Test
    void anAsyncRequestWithoutACallbackReachesTheClientWithoutOne() {
        CloseableHttpAsyncClient client = mock(CloseableHttpAsyncClient.class);
        HttpGet request = new HttpGet("http://localhost/");
        // A null callback must be passed through unchanged, not replaced.
        new HttpAsyncClientWrapper(client).execute(request, null);
        verify(client).execute(request, null);
    }

    @Test
    void jedisOfThePoolSwitchesToTheShadowDatabaseOnPerfTestThreads() {
        String key = "ptac:" + SCENE;
        runner.withBean(JedisPool.class, () -> new JedisPool("127.0.0.1", 6379)).run(context -> {
            // marked after the pool hands the connection out
            try (Jedis jedis = context.getBean(JedisPool.class).getResource()) {
                InternalPerfTestContext.markAsPerfTest(SCENE, false);
                // The set goes to the shadow database even though the connection was borrowed
                // before the mark.
                jedis.set(key, "perf");
            } finally {
                InternalPerfTestContext.markAsNormal();
            }
        });
        // A plain Jedis outside Spring reads database 2, where the perf-test write is expected,
        // and then removes the key.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(2);
            assertThat(jedis.get(key)).isEqualTo("perf");
            jedis.del(key);
        }
    }

    /**
     * Serves /mark, which echoes the current thread's perf-test flag and scene id as "flag/scene".
     * The filter's effect can then be read from the response body.
     */
    @Configuration
    @ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
            EtcdAutoConfiguration.class, PerfTestAutoConfiguration.class})
    static class WebHost {
        @Bean
        ServletRegistrationBean<HttpServlet> mark() {
            return new ServletRegistrationBean<>(new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                    resp.getWriter().write(InternalPerfTestContext.isCurrentInPerfTestMode() + "/" + InternalPerfTestContext.getCurrentSceneId());
                }
            }, "/mark");
        }
    }

    /**
     * headers are name/value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException at
     * headers[i + 1].
     */
    private static ResponseEntity<String> get(TestRestTemplate rest, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return rest.exchange("/mark", HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class);
    }

    @Test
    void filterMarksPerfTestRequestsAndRejectsThemWhileTheContainerIsBusy() {
        SpringApplication application = new SpringApplication(WebHost.class);
        application.setResourceLoader(new DefaultResourceLoader(loader));
        try (ConfigurableApplicationContext context = application.run("--server.port=0", "--spring.application.name=perf-test")) {
            TestRestTemplate rest = new TestRestTemplate(new RestTemplateBuilder()
                    .rootUri("http://localhost:" + context.getEnvironment().getProperty("local.server.port")));
            // An unmarked request leaves the thread normal with no scene.
            assertThat(get(rest).getBody()).isEqualTo("false/null");
            // The _talrevexPerf cookie alone marks the request, but without a scene.
            assertThat(get(rest, "Cookie", "_talrevexPerf=1").getBody()).isEqualTo("true/null");
            // The isPerfTestMode header with a scene header marks the thread with that scene.
            assertThat(get(rest, "isPerfTestMode", "true", "_talrevexPerfSceneId", SCENE).getBody()).isEqualTo("true/" + SCENE);
            PerfTestFootMarker marker = context.getBean(PerfTestFootMarker.class);
            // The scene's request left an app footprint named after spring.application.name.
            assertThat(marker.getMarks(SCENE)).containsKey("/perftest/" + SCENE + "/apps/perf-test");
            marker.removeMark(SCENE);

            // the request itself is a busy thread
            context.getBean(PerfTestRejectProperties.class).setThreadThreshold(0.001);
            // The tiny thread threshold makes a perf-test request get 429.
            assertThat(get(rest, "isPerfTestMode", "true").getStatusCodeValue()).isEqualTo(429);
            // A normal request is still served under the same threshold. Its "false/null" also
            // shows the earlier marks did not stay on a pooled server thread.
            assertThat(get(rest).getBody()).isEqualTo("false/null");
        }
    }

    /**
     * Hosts the perf-test pieces together with a default LettuceConnectionFactory, so the child
     * JVM can report which Redis database the factory ends up with.
     */
    @Configuration
    @ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
            InitServerAutoConfiguration.class, EtcdAutoConfiguration.class, PerfTestAutoConfiguration.class,
            TalrevexPerftestAutoConfiguration.class, TalrevexDataSourceAutoConfiguration.class})
    static class PerfTestHost {
        @Bean
        LettuceConnectionFactory redis() {
            return new LettuceConnectionFactory();
        }
    }

    // a perf-test host, which the last test starts in a JVM of its own with the scene id set
    public static void main(String[] args) throws Exception {
        // allow-bean-definition-overriding lets beans from the imported auto-configurations
        // replace one another without failing startup.
        try (ConfigurableApplicationContext context = new SpringApplication(PerfTestHost.class).run("--server.port=0",
                "--spring.main.allow-bean-definition-overriding=true", "--spring.application.name=perf-test-host",
                "--talrevex.datasource.order.url=jdbc:h2:mem:/order")) {
            // Sends one unmarked mock request through the foot filter before the footprints are
            // read.
            context.getBean(PerfTestFootFilter.class).doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
            EtcdKVClientDelegate etcd = context.getBean(EtcdKVClientDelegate.class);
            // The scene id is the one the parent test passes through the
            // TALREVEX_NEW_PERF_SCENE_ID environment variable.
            String footprints = "/perftest/" + PerfTestUtils.getSceneId() + "/";
            // Prints a single line that the parent test matches piece by piece.
            System.out.println("redis db " + context.getBean(LettuceConnectionFactory.class).getDatabase() + ", dubbo scene "
                    + context.getEnvironment().getProperty("dubbo.provider.parameters.talrevexNewPerfSceneId")
                    + ", app mark " + etcd.get(footprints + "apps/perf-test-host")
                    + ", pools " + context.getBean(TalrevexDataSourceEndpoint.class).invoke());
            // Removes every footprint of the scene so later runs against the same etcd start
            // empty.
            etcd.deleteWithPrefix(footprints);
        }
    }

    @Test
    void onAPerfTestHostRedisTakesTheNextDatabaseDubboProvidersCarryTheSceneAndTheAppIsMarked() throws Exception {
        // Reuses the parent JVM's arguments and puts the java binary at index 0.
        List<String> command = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add(0, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // resources comes first on the class path so the child also finds the empty
        // perftest.properties, and main runs this class.
        command.addAll(asList("-cp", resources + File.pathSeparator + System.getProperty("java.class.path"), getClass().getName()));
        // Merging stderr into stdout lets the negative check below also see logged errors and
        // stack traces.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("TALREVEX_NEW_PERF_SCENE_ID", SCENE);
        // Reads until the child closes its output, so the assertion runs on everything the child
        // printed.
        String out = StreamUtils.copyToString(builder.start().getInputStream(), StandardCharsets.UTF_8);
        // A default Lettuce factory normally uses database 0, so "redis db 1" shows it moved to
        // the next database. The output must also never name the interceptor method, which appears
        // only if that call shows up in a log or stack trace.
        assertThat(out).contains("redis db 1, dubbo scene " + SCENE + ", app mark default, pools {\"orderDataSource\"")
                .doesNotContain("LettuceConnectionFactoryMethodInterceptor.onMainContextRefreshedEvent");
    }
}
