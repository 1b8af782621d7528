/*
 * Publishes MainContextRefreshedEvent once, when Spring Boot calls its ApplicationRunners, using
 * the context injected through ApplicationContextAware. Spring injects the context before run is
 * called, so the field is set by then.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;

import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

/**
 * MainContextRefreshedEvent 的发布者。
 */
public class MainContextRefreshedEventPublishApplicationRunner implements ApplicationRunner, ApplicationContextAware, Ordered {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        applicationContext.publishEvent(new MainContextRefreshedEvent(applicationContext));
    }

    @Override
    public int getOrder() {
        // Negative order runs this before runners with order 0 or higher, so the event is
        // published early among the runners.
        return -1;
    }
}
