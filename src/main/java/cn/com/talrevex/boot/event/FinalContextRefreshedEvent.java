package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * Published by an ApplicationRunner once the main context is refreshed and all runners before it have run.
 */
public class FinalContextRefreshedEvent extends ApplicationContextEvent {

    public FinalContextRefreshedEvent(ApplicationContext source) {
        super(source);
    }
}
