/*
 * Holds one class name exactly as given, with no null or blank check; the private constructor
 * makes byName the only way to build one.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.match;

/**
 * 按类的全名精确匹配
 */
public class NameMatch implements ClassMatch {

    private final String className;

    private NameMatch(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public static NameMatch byName(String className) {
        return new NameMatch(className);
    }
}
