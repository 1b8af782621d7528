/*
 * Reports, as a CAT heartbeat status extension, the active thread count of each Dubbo executor
 * stored under the executor-service component key. The nested configuration is only created when
 * CatCondition holds and CatFilter is on the classpath, and it registers itself with
 * StatusExtensionRegister right after construction. Each time its properties are read, it pulls
 * the private "data" map out of Dubbo's DefaultExecutorRepository by reflection and builds one
 * entry per ThreadPoolExecutor found there. The outer class turns on class-based AspectJ proxies,
 * imports SpringMvcConfigForCat and binds CatProperties.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.cat;

import cn.com.belrezo.ext.autoconfigure.cat.CatAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.cat.CatProperties;
import cn.com.belrezo.ext.autoconfigure.cat.SpringMvcConfigForCat;

import com.dianping.cat.servlet.CatFilter;
import com.dianping.cat.status.StatusExtension;
import com.dianping.cat.status.StatusExtensionRegister;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.threadpool.manager.DefaultExecutorRepository;
import org.apache.dubbo.common.threadpool.manager.ExecutorRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * 关于dubbo cat的配置
 */

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import({SpringMvcConfigForCat.class})
@EnableConfigurationProperties({CatProperties.class})
public class DubboCatAutoConfiguration {

    // Returned by getId, so it is the identifier this extension is known by in the heartbeat.
    private static final String ThreadPoolWaterLevelId = "线程池水位图";

    /**
     * 线程池的监控信息
     */
    @Configuration
    @Conditional(CatAutoConfiguration.CatCondition.class)
    @ConditionalOnClass({CatFilter.class})
    public static class DubboThreadPoolWaterLevelHeartbeatExtenstion implements StatusExtension {

        private static final Logger log = LoggerFactory.getLogger(DubboThreadPoolWaterLevelHeartbeatExtenstion.class);

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }

        @Override
        public Map<String, String> getProperties() {
            // The map is built fresh on every call, and it stays empty when the repository is not
            // a DefaultExecutorRepository, the field lookup fails or no executor-service entry
            // exists.
            Map<String, String> maps = new HashMap<>();
            ExecutorRepository executorRepository = ExtensionLoader.getExtensionLoader(ExecutorRepository.class).getDefaultExtension();
            if (executorRepository instanceof DefaultExecutorRepository) {
                DefaultExecutorRepository defaultExecutorRepository = (DefaultExecutorRepository) executorRepository;
                try {
                    // The field is private, so it is read by reflection; if the name does not
                    // exist, the NoSuchFieldException is caught below and an empty map is
                    // returned.
                    Field field = DefaultExecutorRepository.class.getDeclaredField("data");
                    field.setAccessible(true);
                    ConcurrentMap<String, ConcurrentMap<Integer, ExecutorService>> data =
                            (ConcurrentMap<String, ConcurrentMap<Integer, ExecutorService>>) field.get(defaultExecutorRepository);

                    // The inner map is keyed by port; null here means no executor has been created
                    // under this component key, and nothing is reported.
                    ConcurrentMap<Integer, ExecutorService> executors = data.get(CommonConstants.EXECUTOR_SERVICE_COMPONENT_KEY);
                    if (executors != null) {
                        executors.forEach((port, executor) -> {
                            // Executors that are not ThreadPoolExecutor instances are skipped,
                            // because only that type exposes pool sizes and the active count.
                            if (executor != null && executor instanceof ThreadPoolExecutor) {
                                ThreadPoolExecutor tp = (ThreadPoolExecutor) executor;
                                // The port only appears in the key when several executors exist,
                                // e.g. ports 20880 and 20881 with core 200 and max 200 give
                                // "Dubbo-ActiveCount(port:20880,core:200,max:200)", while a single
                                // executor gives "Dubbo-ActiveCount(core:200,max:200)"; the value
                                // is the active count as text.
                                String portStr = executors.size() == 1 ? "" : "port:" + port + ",";
                                maps.put("Dubbo-ActiveCount(" + portStr + "core:" + tp.getCorePoolSize() + ",max:" + tp.getMaximumPoolSize() + ")",
                                        String.valueOf(tp.getActiveCount()));
                            }
                        });
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // Reflection failures are only logged, and the heartbeat still gets the map
                    // built so far.
                    log.warn("dubbo线程池心跳监控异常, ", e);
                }
            }

            return maps;
        }

        @PostConstruct
        public void initialize() {
            // Registration happens once per bean instance, after injection, so the extension is
            // only reported while the condition that created this bean holds.
            StatusExtensionRegister.getInstance().register(this);
        }
    }
}
