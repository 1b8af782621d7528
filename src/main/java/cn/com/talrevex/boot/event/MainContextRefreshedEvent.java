package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * This is a separate event type from Spring's ContextRefreshedEvent. Listeners for one do not
 * receive the other.
 */
public class MainContextRefreshedEvent extends ApplicationContextEvent {

    /**
     * Create a new MainContextRefreshedEvent.
     *
     * @param source the {@code ApplicationContext} that has been refreshed
     */
    public MainContextRefreshedEvent(ApplicationContext source) {
        super(source);
    }
}
