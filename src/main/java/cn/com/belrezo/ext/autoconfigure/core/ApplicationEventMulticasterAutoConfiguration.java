/*
 * Replaces the context's event multicaster, registered under the standard bean name, with one that
 * confines refresh and close events to its own context and logs listener failures. In a
 * parent/child hierarchy, a context also publishes its events to its parent. The subclass
 * therefore compares each event's source bean factory with the one it was given to decide whether
 * to deliver. All other events pass through unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationNotAllowedException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.lang.Nullable;

@Configuration
public class ApplicationEventMulticasterAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationEventMulticasterAutoConfiguration.class);

    @Bean(name = AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME)
    public SimpleApplicationEventMulticaster simpleApplicationEventMulticaster() {

        CustomApplicationEventMulticaster multicaster = new CustomApplicationEventMulticaster();
        // With an error handler set, a failing listener is logged and the remaining listeners
        // still run.
        multicaster.setErrorHandler(t -> {
            // One case is silently ignored: eurekaAutoServiceRegistration cannot be created
            // because the factory is already destroying its singletons. It is recognised by bean
            // name plus a substring of the message.
            if (t instanceof BeanCreationNotAllowedException && "eurekaAutoServiceRegistration".equals(((BeanCreationNotAllowedException) t).getBeanName())) {
                if (t.getMessage() != null && t.getMessage().contains("Singleton bean creation not allowed while singletons of this factory are in destruction"))
                    return;
            }
            logger.warn("Error calling ApplicationEventListener", t);
        });
        return multicaster;
    }

    /**
     * 如果系统中有多个上下文在运行，避免 ContextRefreshedEvent and ContextClosedEvent 在多个上下文都起作用。
     * 只有context自己的 ContextRefreshedEvent 和 ContextClosedEvent能起作用
     */
    public static class CustomApplicationEventMulticaster extends SimpleApplicationEventMulticaster {
        private BeanFactory beanFactory;
        /**
         * Set on the owning context's refresh and never cleared; before that, refresh events from
         * other contexts are dropped, afterwards they pass.
         */
        private boolean started = false;

        public CustomApplicationEventMulticaster() {
        }

        @Override
        public void setBeanFactory(BeanFactory beanFactory) {
            this.beanFactory = beanFactory;
            super.setBeanFactory(beanFactory);
        }

        @Override
        public void multicastEvent(ApplicationEvent event) {
            super.multicastEvent(event);
        }

        @Override
        public void multicastEvent(ApplicationEvent event, @Nullable ResolvableType eventType) {
            if (event instanceof ContextRefreshedEvent) {
                if (event.getSource() != null && event.getSource() instanceof AbstractApplicationContext) {
                    // Trace: own refresh sets started and is delivered; a child's refresh before
                    // that is dropped; a child's refresh after it is delivered. A source that is
                    // not an AbstractApplicationContext is never filtered.
                    if (((AbstractApplicationContext) event.getSource()).getBeanFactory() == this.beanFactory)
                        started = true;
                    else if (!started)
                        return;
                }
            } else if (event instanceof ContextClosedEvent) {
                if (event.getSource() != null && event.getSource() instanceof AbstractApplicationContext) {
                    // Close events from any other context are dropped whether or not started is
                    // set.
                    if (((AbstractApplicationContext) event.getSource()).getBeanFactory() != this.beanFactory) {
                        return;
                    }
                }
            }

            super.multicastEvent(event, eventType);
        }
    }

}
