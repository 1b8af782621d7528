/*
 * Reads this JVM's process id from the runtime MXBean name.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import java.lang.management.ManagementFactory;

import org.apache.commons.lang.StringUtils;

public class JvmIdTool {

    private JvmIdTool() {

    }

    public static String getVmId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();

        if (StringUtils.isBlank(name)) {
            throw new RuntimeException("ManagementFactory.getRuntimeMXBean().getName() 未获取 name");
        }

        // Keeps the text before the first '@', so "4321@host" gives "4321"; a name without '@' is
        // returned whole.
        String vmid = name.split("@")[0];
        return vmid;
    }

}
