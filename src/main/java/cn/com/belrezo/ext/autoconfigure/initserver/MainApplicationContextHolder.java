/*
 * Keeps one Spring ApplicationContext in a static field so code without injection can reach it;
 * getters return null until the setter has run.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import org.springframework.context.ApplicationContext;

public final class MainApplicationContextHolder {

    /**
     * Volatile so a context set on one thread is seen by readers on other threads.
     */
    private static volatile ApplicationContext applicationContext;

    private MainApplicationContextHolder() {
    }

    public static void setApplicationContext(ApplicationContext applicationContext) {
        MainApplicationContextHolder.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return MainApplicationContextHolder.applicationContext;
    }
}
