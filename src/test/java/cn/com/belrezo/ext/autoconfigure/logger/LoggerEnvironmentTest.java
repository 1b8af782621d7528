package cn.com.belrezo.ext.autoconfigure.logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import static org.assertj.core.api.Assertions.assertThat;

class LoggerEnvironmentTest {

    /**
     * Runs in a JVM of its own, because the initializer reads RUN_IN_DOCKER once per JVM.
     */
    public static void main(String[] args) {
        StandardEnvironment environment = new StandardEnvironment();
        environment.setActiveProfiles(args[0]);
        environment.getPropertySources().addLast(
                new MapPropertySource("app", Collections.singletonMap("logging.path", "/data/logs/")));
        new LoggerEnvironmentApplicationInitializer().postProcessEnvironment(environment, new SpringApplication());
        System.out.println("logging.path=" + environment.getProperty("logging.path"));
    }

    private static String loggingPathInDocker(String profile) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), LoggerEnvironmentTest.class.getName(), profile);
        builder.environment().put("RUN_IN_DOCKER", "true");
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        return out.substring(out.lastIndexOf("logging.path=") + "logging.path=".length()).trim();
    }

    @Test
    void inDockerEachProdStartLogsIntoAFreshDirectory() throws Exception {
        assertThat(loggingPathInDocker("prod-east")).matches("/data/logs_\\d{13}");
        assertThat(loggingPathInDocker("test")).isEqualTo("/data/logs/");
    }
}
