/*
 * Detects once, when the class loads, whether the process runs in a Docker container, and caches
 * the answer for every later call.
 */
package cn.com.talrevex.boot.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 运行环境工具类
 */
public final class RunEnvUtils {

    private static final boolean RUN_IN_DOCKER = detectDocker();

    private RunEnvUtils() {
    }

    /**
     * 是否运行在docker容器中
     */
    public static boolean isRunInDocker() {
        return RUN_IN_DOCKER;
    }

    private static boolean detectDocker() {
        // Checks for the marker file first, then whether the cgroup file of process 1 mentions
        // "docker". A missing file or a read error counts as not in Docker.
        if (Files.exists(Paths.get("/.dockerenv"))) {
            return true;
        }
        Path cgroup = Paths.get("/proc/1/cgroup");
        try {
            return Files.exists(cgroup) && new String(Files.readAllBytes(cgroup), StandardCharsets.UTF_8).contains("docker");
        } catch (IOException e) {
            return false;
        }
    }
}
