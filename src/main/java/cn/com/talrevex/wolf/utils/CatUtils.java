/*
 * Reports an exception to CAT only when the CAT class check passes and the global switch is on.
 */
package cn.com.talrevex.wolf.utils;

import cn.com.talrevex.boot.cat.CatTools;
import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;

/**
 * CAT工具类：CAT在classpath中且开启时才上报
 */
public final class CatUtils {

    private CatUtils() {
    }

    public static void logError(Throwable e) {
        // Because of short-circuit order, the switch and the Cat class are touched only after the
        // classpath check succeeds.
        if (CatTools.isCatClassExists() && CatInstance.isEnable()) {
            Cat.logError(e);
        }
    }
}
