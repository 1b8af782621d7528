package cn.com.talrevex.boot.utils;

import org.springframework.context.ApplicationContext;

/**
 * 主容器的静态入口，与 cn.com.belrezo.ext.autoconfigure.initserver.MainApplicationContextHolder 共用同一个引用
 */
public final class MainApplicationContextHolder {

    private MainApplicationContextHolder() {
    }

    /**
     * 由 InitServerAutoConfiguration 在启动时设置
     */
    public static void _setApplicationContext(ApplicationContext applicationContext) {
        cn.com.belrezo.ext.autoconfigure.initserver.MainApplicationContextHolder.setApplicationContext(applicationContext);
    }

    /**
     * 未设置前返回null
     */
    public static ApplicationContext getApplicationContext() {
        return cn.com.belrezo.ext.autoconfigure.initserver.MainApplicationContextHolder.getApplicationContext();
    }
}
