/*
 * Copies spring.application.name and cat.server.ips from the prepared Spring environment into the
 * JVM system properties cat.app.name and cat.server.ips. Only environmentPrepared does any work;
 * the other run-listener callbacks are empty. The two values live in static volatile fields shared
 * by every instance, so once both are non-blank, later calls skip the lookup.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 设置 cat.app.name及cat.server.ips属性
 */
public class CatEnvPreparer implements SpringApplicationRunListener {
    private static final Logger logger = LoggerFactory.getLogger(CatEnvPreparer.class);
    private static volatile String appName;
    private static volatile String catServerIps;


    // 此构造方法必须有
    public CatEnvPreparer(SpringApplication application, String[] args) {

    }

    public void started() {
    }

    @Override
    public void starting() {

    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {
        // If only one value was found, the next call reads both again. For example, a name with
        // blank server ips sets only cat.app.name and is re-read next time.
        if (StringUtils.isBlank(appName) || StringUtils.isBlank(catServerIps)) {
            appName = environment.getProperty("spring.application.name");
            catServerIps = environment.getProperty("cat.server.ips");

            // A missing name sets no system property at all, even when server ips were found.
            if (StringUtils.isEmpty(appName)) {
                logger.warn("you need to set property[spring.application.name] in bootstrap.properties");
                return;
            }

            System.setProperty("cat.app.name", appName);
            if (!StringUtils.isBlank(catServerIps)) {
                System.setProperty("cat.server.ips", catServerIps);

            }
        }
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {
    }

    @Override
    public void started(ConfigurableApplicationContext context) {

    }

    @Override
    public void running(ConfigurableApplicationContext context) {
    }

    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {
    }
}
