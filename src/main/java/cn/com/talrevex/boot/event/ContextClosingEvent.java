package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * Published when the main context starts to close, before the health flag is turned off and the instance leaves the registry.
 */
public class ContextClosingEvent extends ApplicationContextEvent {

    public ContextClosingEvent(ApplicationContext source) {
        super(source);
    }
}
