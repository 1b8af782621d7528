/*
 * A Spring application event carrying the names of applications whose registered instances
 * changed. The set is stored as passed, not copied.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import java.util.Set;

import org.springframework.context.ApplicationEvent;

/**
 * 注册到注册中心的实例的变更事件
 */
public class EurekaInstanceChangedEvent extends ApplicationEvent {

    private Set<String> appNames;

    public EurekaInstanceChangedEvent(Object source, Set<String> appNames){
        super(source);
        this.appNames = appNames;
    }

    public Set<String> getAppNames() {
        return appNames;
    }
}
