/*
 * Reads the Implementation-Version from the manifest of the jar that holds this class's package;
 * returns null when unavailable.
 */
package cn.com.belrezo.ext.autoconfigure;

/**
 * 本扩展库的版本(jar清单中的 Implementation-Version)，读不到时为null。
 */
public final class BelreZoVersion {

    private BelreZoVersion() {
    }

    public static String getVersion() {
        // getPackage can return null when the class loader defined no package, so this check
        // avoids a NullPointerException.
        Package pkg = BelreZoVersion.class.getPackage();
        return pkg != null ? pkg.getImplementationVersion() : null;
    }
}
