/*
 * Turns a cache removal cause name into the readable removal type stored on records.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

/**
 * 缓存移除原因(RemovalCause的枚举名)转为记录中的移除类型
 */
final class RemovalCauseUtil {

    private RemovalCauseUtil() {
    }

    static String getTypeByEnumName(String name) {
        if (name == null) {
            return null;
        }
        switch (name) {
            case "EXPLICIT":
                return "手动删除";
            case "REPLACED":
                return "值被替换";
            case "COLLECTED":
                return "被垃圾回收";
            case "EXPIRED":
                return "过期";
            case "SIZE":
                return "超出容量";
            default:
                // Unknown names pass through unchanged, so "EVICTED" comes back as "EVICTED". A
                // null name returns null before the switch, which would otherwise throw.
                return name;
        }
    }
}
