package cn.com.belrezo.ext.autoconfigure.plugin;

import cn.com.belrezo.ext.autoconfigure.monitor.cache.CaffeineCacheBuildInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.AttachAgentListener;
import cn.com.belrezo.ext.autoconfigure.perftest.guava.GuavaCacheInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.exception.IllegalPluginDefineException;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.EnhancedInstance;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceConstructorInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.MethodInterceptResult;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.HierarchyMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;
import com.google.common.cache.CacheBuilder;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.core.io.support.SpringFactoriesLoader;
import redis.clients.jedis.util.Pool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PluginDefineTest {

    public static class Counter {
        private int calls;

        public Counter(String name) {
        }

        public int next() {
            return ++calls;
        }

        public String name() {
            return "real";
        }
    }

    public static class SubCounter extends Counter {
        public SubCounter() {
            super("sub");
        }
    }

    static final List<String> EVENTS = new ArrayList<>();

    /** Calls the original method a second time through zuperCall and returns both results. */
    public static class TwiceInterceptor implements InstanceMethodsAroundInterceptor {
        @Override
        public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                                 MethodInterceptResult result) {
            if ("name".equals(method.getName())) {
                result.defineReturnValue("short-circuited");
            }
        }

        @Override
        public Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments,
                                  Class<?>[] argumentsTypes, Object ret) throws Exception {
            return "next".equals(method.getName()) ? (Integer) ret * 100 + (Integer) ((Callable<?>) zuperCall).call() : ret;
        }

        @Override
        public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Throwable t) {
        }
    }

    public static class RecordConstruct implements InstanceConstructorInterceptor {
        @Override
        public void onConstruct(Object objInst, Object[] allArguments) {
            ((EnhancedInstance) objInst).setSkyWalkingDynamicField(allArguments[0]);
            EVENTS.add("constructed " + allArguments[0]);
        }
    }

    static class CounterDefine extends ClassInstanceMethodsEnhancePluginDefine {
        private final String interceptor;

        CounterDefine(String interceptor) {
            this.interceptor = interceptor;
        }

        @Override
        public ClassMatch enhanceClass() {
            return NameMatch.byName(Counter.class.getName());
        }

        @Override
        protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
            return new ConstructorInterceptPoint[]{new ConstructorInterceptPoint() {
                @Override
                public ElementMatcher<MethodDescription> getConstructorMatcher() {
                    return ElementMatchers.takesArguments(1);
                }

                @Override
                public String getConstructorInterceptor() {
                    return RecordConstruct.class.getName();
                }
            }};
        }

        @Override
        protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
            return new InstanceMethodsInterceptPoint[]{new InstanceMethodsInterceptPoint() {
                @Override
                public ElementMatcher<MethodDescription> getMethodsMatcher() {
                    return ElementMatchers.named("next").or(ElementMatchers.named("name"));
                }

                @Override
                public String getMethodsInterceptor() {
                    return interceptor;
                }

                @Override
                public boolean isOverrideArgs() {
                    return false;
                }
            }};
        }
    }

    @Test
    void defineRoutesConstructorAndMethodsThroughTheInterceptors() throws Exception {
        CounterDefine define = new CounterDefine(TwiceInterceptor.class.getName());
        TypeDescription type = TypeDescription.ForLoadedType.of(Counter.class);
        assertThat(define.typeMatcher().matches(type)).isTrue();

        DynamicType.Builder<?> builder = new ByteBuddy()
                .rebase(Counter.class, ClassFileLocator.ForClassLoader.of(Counter.class.getClassLoader()));
        Class<?> enhanced = define.define(type, builder, getClass().getClassLoader()).make()
                .load(getClass().getClassLoader(), ClassLoadingStrategy.Default.CHILD_FIRST).getLoaded();

        Object counter = enhanced.getConstructor(String.class).newInstance("c1");
        assertThat(EVENTS).containsExactly("constructed c1");
        assertThat(((EnhancedInstance) counter).getSkyWalkingDynamicField()).isEqualTo("c1");
        // first call returns 1, the interceptor's second call through zuperCall returns 2
        assertThat(enhanced.getMethod("next").invoke(counter)).isEqualTo(102);
        assertThat(enhanced.getMethod("name").invoke(counter)).isEqualTo("short-circuited");
    }

    @Test
    void defineRejectsAnInterceptPointWithoutInterceptor() {
        TypeDescription type = TypeDescription.ForLoadedType.of(Counter.class);
        assertThatThrownBy(() -> new CounterDefine(" ").define(type, new ByteBuddy().redefine(Counter.class), null))
                .isInstanceOf(IllegalPluginDefineException.class);
    }

    @Test
    void hierarchyMatchTakesTheNamedClassAndItsSubclassesButNoOthers() {
        HierarchyMatch match = (HierarchyMatch) HierarchyMatch.byHierarchyMatch(new String[]{Counter.class.getName()});
        assertThat(match.isMatch(TypeDescription.ForLoadedType.of(Counter.class))).isTrue();
        assertThat(match.buildJunction().matches(TypeDescription.ForLoadedType.of(SubCounter.class))).isTrue();
        assertThat(match.isMatch(TypeDescription.ForLoadedType.of(String.class))).isFalse();
    }

    @Test
    void runListenerLoadsTheAgentThatEnhancesJedisPoolsAndCacheBuildersLoadedAfterIt() throws Exception {
        assertThat(SpringFactoriesLoader.loadFactoryNames(SpringApplicationRunListener.class, getClass().getClassLoader()))
                .contains(AttachAgentListener.class.getName());
        new AttachAgentListener(new SpringApplication(), new String[0]).starting();

        // the classes are defined anew in a loader of their own, whatever other tests loaded before
        List<String> own = Arrays.asList("redis.clients.", "com.google.common.cache.", "com.github.benmanes.caffeine.",
                GuavaCacheInterceptor.class.getPackage().getName() + ".", CaffeineCacheBuildInterceptor.class.getPackage().getName() + ".");
        URL[] urls = Stream.of(Pool.class, CacheBuilder.class, Caffeine.class, GuavaCacheInterceptor.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        try (URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (own.stream().noneMatch(name::startsWith)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            assertThat(EnhancedInstance.class).isAssignableFrom(loader.loadClass(Pool.class.getName()));
            // a Guava cache comes back wrapped in the cache that keeps perf-test entries apart
            Object guavaBuilder = loader.loadClass(CacheBuilder.class.getName()).getMethod("newBuilder").invoke(null);
            assertThat(guavaBuilder.getClass().getMethod("build").invoke(guavaBuilder).getClass().getSimpleName())
                    .isEqualTo("AutoRoutingLocalCache");
            // off a perf-test host a Caffeine cache built without recordStats records stats for the cache monitor
            Object caffeine = loader.loadClass(Caffeine.class.getName()).getMethod("newBuilder").invoke(null);
            Object cache = caffeine.getClass().getMethod("build").invoke(caffeine);
            Object policy = loader.loadClass(Cache.class.getName()).getMethod("policy").invoke(cache);
            assertThat(loader.loadClass(Policy.class.getName()).getMethod("isRecordingStats").invoke(policy)).isEqualTo(true);
        }
    }
}
