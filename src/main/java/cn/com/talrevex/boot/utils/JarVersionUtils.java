package cn.com.talrevex.boot.utils;

import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * jar包版本工具类
 */
public final class JarVersionUtils {

    private static final Pattern JAR_FILE_VERSION = Pattern.compile("-(\\d+(\\.\\d+)*([.-][A-Za-z0-9]+)*)\\.jar$");

    private JarVersionUtils() {
    }

    /**
     * 获取类所在jar包的版本：先取 MANIFEST 中的 Implementation-Version，再从jar文件名中解析；取不到时返回空串
     */
    public static String getJarVersion(Class<?> clazz) {
        Package pkg = clazz.getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        if (version != null && !version.isEmpty()) {
            return version;
        }
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        if (codeSource != null && codeSource.getLocation() != null) {
            String path = codeSource.getLocation().getPath();
            if (path.endsWith("!/")) {
                path = path.substring(0, path.length() - 2);
            }
            Matcher m = JAR_FILE_VERSION.matcher(path);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    /**
     * 获取jedis的版本，取不到时返回null
     */
    public static String getJedisVersion() {
        try (InputStream in = JarVersionUtils.class.getClassLoader()
                .getResourceAsStream("META-INF/maven/redis.clients/jedis/pom.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                return p.getProperty("version");
            }
        } catch (Exception ignore) {
            // fall through
        }
        try {
            String version = getJarVersion(Class.forName("redis.clients.jedis.Jedis"));
            return version.isEmpty() ? null : version;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * 比较两个版本号（按点分隔的数字逐段比较，每段只取开头的数字，如 2.0.3.RELEASE 为 2.0.3），
     * version >= target 时返回true；version为空时返回false
     */
    public static boolean isJarVersionEqualOrGreaterThan(String version, String target) {
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        String[] a = version.trim().split("\\.");
        String[] b = target.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? leadingNumber(a[i]) : 0;
            long y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return true;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
