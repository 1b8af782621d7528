/*
 * Hooks into Spring Boot start-up to attach PluginAgent to the running JVM, so its instrumentation
 * is in place early. The first call to starting or started does the load, and later calls skip it;
 * the other callbacks do nothing.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import com.ea.agentloader.AgentLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class AttachAgentListener implements SpringApplicationRunListener {
    private static final Logger logger = LoggerFactory.getLogger(AttachAgentListener.class);

    private SpringApplication application;
    /**
     * Static, so every listener instance in this class loader shares the guard and the agent is
     * attached only once.
     */
    private static boolean startingCalled = false;

    public AttachAgentListener(SpringApplication application, String[] args) {
        this.application = application;
    }

    @Override
    public void started(ConfigurableApplicationContext context) {
        // Reuses starting, so the agent is still attached if started runs first.
        starting();
    }

    @Override
    public void starting() {
        if (!startingCalled) {
            startingCalled = true;
            AgentLoader.loadAgentClass(PluginAgent.class.getName(), null);
        }
    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {

    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {

    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {

    }

    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {

    }
}
