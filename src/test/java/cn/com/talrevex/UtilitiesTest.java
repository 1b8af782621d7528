package cn.com.talrevex;

import cn.com.talrevex.boot.concurrent.AtomicPositiveInteger;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixProperty;
import cn.com.talrevex.boot.netflix.feign.hystrix.conf.HystrixPropertiesManager;
import cn.com.talrevex.boot.utils.AopTargetUtils;
import cn.com.talrevex.boot.utils.DeflateUtils;
import cn.com.talrevex.boot.utils.JarVersionUtils;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;
import cn.com.talrevex.boot.utils.RequestUtils;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.talrevex.wolf.log.DegradeLogger;
import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.talrevex.wolf.perf.timeprofile.RequestTool;
import cn.com.talrevex.wolf.spring.selfaware.SelfAware;
import cn.com.talrevex.wolf.spring.selfaware.SelfAwareBeanPostProcessor;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.talrevex.wolf.utils.BeanUtils;
import cn.com.talrevex.wolf.utils.ConcurrentUtils;
import cn.com.talrevex.wolf.utils.SecurityUtils;

import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

import redis.clients.jedis.Jedis;

import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class UtilitiesTest {

    @Test
    void jarVersionsCompareByNumericParts() {
        assertThat(JarVersionUtils.isJarVersionEqualOrGreaterThan("1.2.251", "1.2.251")).isTrue();
        assertThat(JarVersionUtils.isJarVersionEqualOrGreaterThan("1.10.0", "1.9")).isTrue();
        assertThat(JarVersionUtils.isJarVersionEqualOrGreaterThan("2.2.3.RELEASE", "2.2.39")).isFalse();
        assertThat(JarVersionUtils.isJarVersionEqualOrGreaterThan("1.3", "1.3.1")).isFalse();
        assertThat(JarVersionUtils.isJarVersionEqualOrGreaterThan(null, "1.3.12")).isFalse();
        assertThat(JarVersionUtils.getJarVersion(Jedis.class)).isEqualTo("3.3.0");
        assertThat(JarVersionUtils.getJedisVersion()).isEqualTo("3.3.0");
    }

    @Test
    void tasksRunOnNamedThreadsAndResultsKeepTheirOrder() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(3, new NamedThreadFactory("ribbonPing", true));
        try {
            List<Callable<String>> tasks = Arrays.asList(() -> { Thread.sleep(50); return "a"; }, () -> "b",
                    () -> Thread.currentThread().getName() + "/" + Thread.currentThread().isDaemon());
            List<String> results = ConcurrentUtils.submitTasksBlocking(pool, tasks);
            assertThat(results.subList(0, 2)).containsExactly("a", "b");
            assertThat(results.get(2)).matches("ribbonPing-\\d+/true");
            assertThatThrownBy(() -> ConcurrentUtils.submitTasksBlocking(pool, Collections.<Callable<String>>singletonList(() -> {
                throw new IllegalArgumentException("boom");
            }))).isInstanceOf(IllegalArgumentException.class);
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void beanCopyAndEncodings() {
        RedisProperties rp = new RedisProperties();
        rp.setHost("h1");
        rp.setDatabase(3);
        RedisProperties copy = BeanUtils.copy(rp, RedisProperties.class);
        assertThat(copy).isNotSameAs(rp);
        assertThat(copy.getHost()).isEqualTo("h1");
        assertThat(copy.getDatabase()).isEqualTo(3);
        assertThat(BeanUtils.copy(null, RedisProperties.class)).isNull();

        assertThat(SecurityUtils.encode2StringByMd5("abc")).isEqualTo("900150983cd24fb0d6963f7d28e17f72");
        assertThat(new String(SecurityUtils.decodeBase64(SecurityUtils.encode2StringByBase64("k/v?".getBytes())))).isEqualTo("k/v?");
    }

    @Test
    void deflateOutputInflatesBack() throws Exception {
        byte[] data = String.join(",", Collections.nCopies(200, "log-event")).getBytes();
        byte[] compressed = DeflateUtils.compress(data);
        assertThat(compressed.length).isLessThan(data.length);
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        byte[] out = new byte[data.length];
        assertThat(inflater.inflate(out)).isEqualTo(data.length);
        assertThat(out).isEqualTo(data);
    }

    @Test
    void environmentIsFlattenedByPrecedenceAndProfilesAreReadFromTheMainContext() {
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addFirst(new MapPropertySource("high", singletonMap("a.url", "high")));
        env.getPropertySources().addLast(new MapPropertySource("low", singletonMap("a.url", "low")));
        assertThat(SpringEnvironmentUtils.getFlatEnvironments(env)).containsEntry("a.url", "high");

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("prod-east");
        MainApplicationContextHolder._setApplicationContext(context);
        try {
            assertThat(cn.com.belrezo.ext.autoconfigure.initserver.MainApplicationContextHolder.getApplicationContext()).isSameAs(context);
            assertThat(SpringEnvironmentUtils.getCurrentEnv()).isEqualTo("prod-east");
            assertThat(SpringEnvironmentUtils.isProdEnv()).isTrue();
        } finally {
            MainApplicationContextHolder._setApplicationContext(null);
        }
    }

    @Test
    void hystrixPropertiesSplitIntoCommandAndThreadPoolSettings() {
        List<FeignHystrixProperty> props = Arrays.asList(prop("execution.isolation.thread.timeoutInMilliseconds", "1500"), prop("coreSize", "7"));
        HystrixCommandProperties.Setter command = HystrixPropertiesManager.initializeCommandProperties(props);
        HystrixThreadPoolProperties.Setter threadPool = HystrixPropertiesManager.initializeThreadPoolProperties(props);
        assertThat(command.getExecutionTimeoutInMilliseconds()).isEqualTo(1500);
        assertThat(threadPool.getCoreSize()).isEqualTo(7);
        assertThatThrownBy(() -> HystrixPropertiesManager.initializeCommandProperties(Collections.singletonList(prop("no.such", "1"))))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void smallRulesOfCountersProfilesRequestsAndLoggers() {
        AtomicPositiveInteger counter = new AtomicPositiveInteger(Integer.MAX_VALUE);
        assertThat(counter.getAndIncrement()).isEqualTo(Integer.MAX_VALUE);
        assertThat(counter.getAndIncrement()).isEqualTo(0);

        assertThat(DBTimeProfile.end("none")).isEqualTo(-1);
        DBTimeProfile.setCurrentThreshold(5);
        DBTimeProfile.start();
        assertThat(DBTimeProfile.end("job")).isGreaterThanOrEqualTo(0);
        assertThat(DBTimeProfile.getCurrentThreshold()).isNull();

        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/devtools/check");
        req.setContextPath("/app");
        req.addHeader("X-Forwarded-For", "10.1.1.1, 10.2.2.2");
        req.setServerPort(80);
        assertThat(RequestUtils.getRequestPath(req)).isEqualTo("/devtools/check");
        assertThat(RequestTool.getIpAddr(req)).isEqualTo("10.1.1.1");
        assertThat(RequestTool.getServerPath(req)).isEqualTo("http://localhost");

        Aware target = new Aware();
        ProxyFactory pf = new ProxyFactory(target);
        pf.setProxyTargetClass(true);
        assertThat(AopTargetUtils.getTarget(new ProxyFactory(pf.getProxy()).getProxy())).isSameAs(target);

        Logger logger = mock(Logger.class);
        Logger degrade = DegradeLogger.wrap(logger);
        for (int i = 0; i < 25; i++) {
            degrade.error("down");
            degrade.info("up");
        }
        verify(logger, atMost(2 * DegradeLogger.MAX_PER_SECOND)).error("down");
        verify(logger, times(25)).info("up");
    }

    static class Aware implements SelfAware<Aware> {
        Aware self;

        @Override
        public void setSelf(Aware self) {
            this.self = self;
        }
    }

    @Test
    void selfAwareBeansReceiveThemselves() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SelfAwareBeanPostProcessor.class, Aware.class)) {
            Aware aware = context.getBean(Aware.class);
            assertThat(aware.self).isSameAs(aware);
        }
    }

    private static FeignHystrixProperty prop(String name, String value) {
        return new FeignHystrixProperty() {
            public String name() { return name; }
            public String value() { return value; }
            public Class<? extends Annotation> annotationType() { return FeignHystrixProperty.class; }
        };
    }
}
