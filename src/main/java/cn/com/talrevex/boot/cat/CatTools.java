package cn.com.talrevex.boot.cat;

import org.springframework.util.ClassUtils;

/**
 * CAT工具类
 */
public final class CatTools {

    private static final boolean CAT_CLASS_EXISTS = ClassUtils.isPresent("com.dianping.cat.Cat", CatTools.class.getClassLoader());

    private CatTools() {
    }

    /**
     * classpath中是否有CAT客户端
     */
    public static boolean isCatClassExists() {
        return CAT_CLASS_EXISTS;
    }
}
