/*
 * Decides the devtools restart switch at the very start of the application by writing it as a JVM
 * system property. The listener is ordered at highest precedence so it runs ahead of other
 * listeners of this event.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 在 {@link org.springframework.boot.context.event.ApplicationStartingEvent} 时设置 devtools 的重启开关，默认关闭。
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DevToolsApplicationStartingListener implements ApplicationListener<ApplicationStartingEvent> {
    private static final String DEVTOOLS_RESTART_KEY = "spring.devtools.restart.enabled";

    /**
     * <b>用途：</b>设置 {@value #DEVTOOLS_RESTART_KEY}的值
     * <br>
     * 初始化流程：
     * 1. 当系统属性已设置{@value DEVTOOLS_RESTART_KEY}时，则忽略
     * 2. 当{@value DEVTOOLS_RESTART_KEY}未设置时，根据 bootstrap.properties 中的同名配置进行设置
     * 3. 两者都未设置时，设置为 false
     */
    @Override
    public void onApplicationEvent(ApplicationStartingEvent event) {
        //外部优先
        if (System.getProperty(DEVTOOLS_RESTART_KEY) != null) {
            // Any value at all, including an empty string, counts as set and is left untouched.
            return;
        }

        //内建 bootstrap.properties
        Properties properties = new Properties();
        // Looked up through the context class loader; when the resource is missing, in stays null
        // and the properties remain empty.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("bootstrap.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read failure propagates out of the listener instead of falling back to the
            // default.
            throw new RuntimeException("load bootstrap.properties failed", e);
        }
        String val = properties.getProperty(DEVTOOLS_RESTART_KEY);
        if (val != null) {
            // Copied as written, so "true" in the file turns restart on.
            System.setProperty(DEVTOOLS_RESTART_KEY, val);
            return;
        }

        //默认关闭
        System.setProperty(DEVTOOLS_RESTART_KEY, "false");
    }
}
