package cn.com.talrevex.boot.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * deflate压缩工具类
 */
public final class DeflateUtils {

    private DeflateUtils() {
    }

    /**
     * 以deflate（zlib格式）压缩
     */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }
}
