/*
 * Registers this instance with Eureka only once the main context has been refreshed, and
 * deregisters it when that same context closes. The running flag pairs the two: start registers
 * only from stopped and stop deregisters only from running. Repeated events or direct calls
 * therefore cause at most one registration per start-stop cycle.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

/**
 * 延迟注册eureka：主容器刷新完成（MainContextRefreshedEvent）之后才把本实例注册到eureka，容器关闭时注销。
 * 代替spring-cloud官方的自动注册（spring.cloud.service-registry.auto-registration.enabled=false）。
 */
public class TalrevexEurekaAutoServiceRegistration implements AutoServiceRegistration {

    private static final Logger logger = LoggerFactory.getLogger(TalrevexEurekaAutoServiceRegistration.class);

    private final ApplicationContext context;

    private final EurekaServiceRegistry serviceRegistry;

    private final EurekaRegistration registration;

    /**
     * Changed only by compareAndSet, so concurrent start and stop calls cannot both register or
     * both deregister.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public TalrevexEurekaAutoServiceRegistration(ApplicationContext context, EurekaServiceRegistry serviceRegistry,
                                                 EurekaRegistration registration) {
        this.context = context;
        this.serviceRegistry = serviceRegistry;
        this.registration = registration;
    }

    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed(MainContextRefreshedEvent event) {
        // Compares identity with the owning context, so events from other contexts, such as child
        // contexts whose events reach this one, are ignored.
        if (event.getApplicationContext() == context) {
            start();
        }
    }

    @EventListener(ContextClosedEvent.class)
    public void onContextClosed(ContextClosedEvent event) {
        if (event.getApplicationContext() == context) {
            stop();
        }
    }

    public void start() {
        if (running.compareAndSet(false, true)) {
            serviceRegistry.register(registration);
            logger.info("registered {} to eureka, port {}", registration.getServiceId(), registration.getPort());
            // Publishes an InstanceRegisteredEvent carrying the instance config after registering,
            // so listeners of that event learn that the instance is now registered.
            context.publishEvent(new InstanceRegisteredEvent<>(this, registration.getInstanceConfig()));
        }
    }

    public void stop() {
        if (running.compareAndSet(true, false)) {
            serviceRegistry.deregister(registration);
        }
    }

    public boolean isRunning() {
        return running.get();
    }
}
