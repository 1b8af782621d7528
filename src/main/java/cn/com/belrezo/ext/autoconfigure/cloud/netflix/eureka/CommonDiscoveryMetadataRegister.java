/*
 * Fills a service-discovery metadata map with instance details. These are the start time, warm-up
 * period, a fixed weight of 100, jar mode, Spring Boot and BelreZo versions, the docker flag,
 * config version and zone, plus a perf-scene id and group key only when they are set. The start
 * time is fixed only after MainContextRefreshedEvent has set contextStarted. Before that, each
 * registration reports the current time instead. The value is kept in a static field, so
 * getServerStartUpTimeOuternal can read it without an instance.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.BelreZoVersion;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootVersion;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 封装了常用的属性的注册
 * <p>
 * 包括以下项:
 * 1. serverStartUpTime: 服务器上次启动时间
 * 2. talrevex.warmup.timemillis: 启动后的预热时间
 * 3. weight: 权重,默认为100
 * 4. runInSingleJarMode: 是否以单jar模式运行
 * 5. springBootVersion: boot版本号
 * 6. belreZoVersion: talrevex boot版本号
 * 7. run.in.docker: 是否在docker中运行
 * 8. talrevex.perf.scene.id: 场景化压测id,如果非压测请忽略
 * 9. configVersion: 配置中心版本号
 * </p>
 */
@Component
public class CommonDiscoveryMetadataRegister implements DiscoveryMetadataRegister {
    /**
     * 服务器启动时间
     */
    private static long serverStartUpTime;

    @Value("${run.in.docker:false}")
    private boolean runInDocker;

    @Value("${talrevex.perf.scene.id:}")
    private String talrevexPerfSceneId;

    @Value("${talrevex.service.group.key:}")
    private String talrevexServiceGroupKey;

    @Value("${zone:defaultZone}")
    private String zone;

    /**
     * Default 300000 ms is five minutes; it is published as-is under talrevex.warmup.timemillis.
     */
    @Value("${talrevex.warmup.timemillis:300000}")
    private Integer talrevexWarmUpTimeMillis;

    @Autowired
    private Environment environment;

    /**
     * Written by the event listener and read inside the synchronized getter; volatile makes the
     * listener's write visible to other threads.
     */
    private volatile boolean contextStarted = false;

    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        contextStarted = true;
    }

    /**
     * Synchronized so that two registrations racing just after the refresh store one shared start
     * time, not two.
     */
    private synchronized long getServerStartUpTime() {
        if (!contextStarted) {
            //主容器启动之前不记录启动时间, 直接返回当前时间
            return System.currentTimeMillis();
        }

        // Zero means not yet recorded; the first call after the refresh fixes the time, and every
        // later call returns that same value.
        if (serverStartUpTime == 0) {
            serverStartUpTime = System.currentTimeMillis();
        }
        return serverStartUpTime;
    }

    /**
     * Returns 0 until registerMetadata has run at least once after the main context refresh.
     */
    public static long getServerStartUpTimeOuternal() {
        return serverStartUpTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerMetadata(final Map<String, String> metadata) {

        // This local shadows the static field and holds either the latched start time or the
        // current time.
        long serverStartUpTime = this.getServerStartUpTime();

        metadata.put("serverStartUpTime", String.valueOf(serverStartUpTime));

        // 启动后的预热时间
        metadata.put("talrevex.warmup.timemillis", String.valueOf(talrevexWarmUpTimeMillis));

        // 服务权重
        metadata.put("weight", String.valueOf(100));

        // 是否以jar文件运行
        metadata.put("runInSingleJarMode", SpringBootUtils.isJarInJarMode() ? "true" : "false");

        // 版本记录
        metadata.put("springBootVersion", StringUtils.trimToEmpty(SpringBootVersion.getVersion()));
        metadata.put("belreZoVersion", StringUtils.trimToEmpty(BelreZoVersion.getVersion()));

        // 是否运行在docker中
        metadata.put("run.in.docker", runInDocker ? "true" : "false");

        // A blank scene id leaves the key out of the map entirely rather than publishing an empty
        // value; the group key below follows the same rule.
        if (!StringUtils.isBlank(talrevexPerfSceneId)) {
            metadata.put("talrevex.perf.scene.id", talrevexPerfSceneId);
        }

        if (StringUtils.isNotBlank(talrevexServiceGroupKey)) {
            metadata.put("talrevex.service.group.key", talrevexServiceGroupKey);
        }

        // 添加配置版本信息
        metadata.put("configVersion", StringUtils.trimToEmpty(environment.getProperty("config.client.version")));

        // zone
        metadata.put("zone", StringUtils.trimToEmpty(zone));
    }
}
