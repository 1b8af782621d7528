/*
 * Hands out plain SLF4J loggers by class or by name, passing each call straight to LoggerFactory
 * and keeping no state.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 兼容过去代码, 将要删除
 */
@Deprecated
public class JsonLoggerFactory {

    private JsonLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
