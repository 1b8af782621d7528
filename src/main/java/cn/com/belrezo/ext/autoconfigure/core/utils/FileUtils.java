package cn.com.belrezo.ext.autoconfigure.core.utils;

/**
 * 文件名工具。
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 取文件名的后缀，没有后缀时返回空串；withDot为true时带上前面的点。
     */
    public static String getFileSuffix(String fileName, boolean withDot) {
        if (fileName == null) {
            return "";
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        if (dot <= slash || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(withDot ? dot : dot + 1);
    }
}
