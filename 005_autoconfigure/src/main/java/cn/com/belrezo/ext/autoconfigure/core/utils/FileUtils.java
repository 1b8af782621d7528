package cn.com.belrezo.ext.autoconfigure.core.utils;

/**
 * File name helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Suffix after the last dot of the name, e.g. "txt" for "a.b.txt" (".txt" when withDot), or ""
     * when the name has no dot.
     */
    public static String getFileSuffix(String fileName, boolean withDot) {
        int index = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (index < 0) {
            return "";
        }
        return fileName.substring(withDot ? index : index + 1);
    }
}
