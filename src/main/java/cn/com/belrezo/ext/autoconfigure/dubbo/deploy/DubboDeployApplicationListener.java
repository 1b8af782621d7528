package cn.com.belrezo.ext.autoconfigure.dubbo.deploy;

import org.apache.dubbo.config.spring.util.DubboBeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

/**
 * Takes the place of Dubbo's own deploy listener, registered under its bean name by
 * {@link DubboDeployApplicationContextInitializer}: starts the Dubbo module when the context is
 * refreshed, publishes the Dubbo application state events, and stops the module when the context
 * closes. A context in which Dubbo is not set up is left alone.
 */
public class DubboDeployApplicationListener extends org.apache.dubbo.config.spring.context.DubboDeployApplicationListener {

    private boolean dubboInitialized;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The check is made once, here, and the result is reused for every event. Without a module
        // model the parent never receives the context, so its event handling must be skipped as
        // well.
        dubboInitialized = DubboBeanUtils.getModuleModel(applicationContext) != null;
        if (dubboInitialized) {
            super.setApplicationContext(applicationContext);
        }
    }

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        if (dubboInitialized) {
            super.onApplicationEvent(event);
        }
    }
}
