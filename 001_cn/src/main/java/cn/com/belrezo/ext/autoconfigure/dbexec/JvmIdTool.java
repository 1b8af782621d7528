/*
 * Returns the current JVM's process id by taking the text before the first "@" in the runtime
 * MXBean name; for example, "12345@host" gives "12345".
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import java.lang.management.ManagementFactory;

import org.apache.commons.lang.StringUtils;

public class JvmIdTool {

    public static String getVmId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        if (StringUtils.isBlank(name)) {
            throw new RuntimeException("ManagementFactory.getRuntimeMXBean().getName() 未获取 name");
        }
        return name.split("@")[0];
    }

}
