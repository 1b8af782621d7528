/*
 * Starts this class as a Spring Boot application in child JVMs with RUN_IN_DOCKER=true and reads
 * back the LOG_PATH system property each child prints. With a prod profile the path becomes
 * target/logs_ plus 13 digits; with test it stays as configured.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;

import static org.assertj.core.api.Assertions.assertThat;

class LoggerEnvironmentTest {

    /**
     * Runs in a JVM of its own, because the initializer reads RUN_IN_DOCKER once per JVM.
     */
    public static void main(String[] args) {
        new SpringApplicationBuilder(LoggerEnvironmentTest.class).web(WebApplicationType.NONE).run(args).close();
        System.out.println("LOG_PATH=" + System.getProperty("LOG_PATH"));
        // exit makes the child end even if non-daemon threads are still running, so the parent's
        // waitFor does not time out.
        System.exit(0);
    }

    private static String logPathInDocker(String profile) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Djdk.attach.allowAttachSelf=true",
                "-cp", System.getProperty("java.class.path"), LoggerEnvironmentTest.class.getName(),
                "--spring.profiles.active=" + profile, "--logging.file.path=target/logs/");
        builder.environment().put("RUN_IN_DOCKER", "true");
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Reads the child's output until it closes the stream, then waits for the process.
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        // Taken after the last LOG_PATH= so that earlier log output containing the same text
        // cannot be picked up.
        return out.substring(out.lastIndexOf("LOG_PATH=") + "LOG_PATH=".length()).trim();
    }

    @Test
    void inDockerEachProdStartLogsIntoAFreshDirectory() throws Exception {
        // Thirteen digits is the length of a current millisecond epoch value.
        assertThat(logPathInDocker("prod-east")).matches("target/logs_\\d{13}");
        assertThat(logPathInDocker("test")).isEqualTo("target/logs/");
    }
}
