/*
 * Starts a host with only SecurityManagerAutoConfiguration and checks the security manager it
 * installs. With whiteShellList set, "true" runs, while bash and /bin/echo are refused; even
 * without that list, a queuePrintJob RuntimePermission check throws. The manager is JVM-wide, so
 * each test resets it to null in finally to keep it away from later tests.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SecurityManagerAutoConfigurationTest {

    @Configuration
    @Import(SecurityManagerAutoConfiguration.class)
    static class Host {
    }

    @Test
    @SuppressWarnings("removal")
    void installedManagerRunsOnlyWhiteListedShells() throws Exception {
        try (ConfigurableApplicationContext ignored = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE)
                .run("--talrevex.securitymanager.enable=true", "--talrevex.securitymanager.whiteShellList=true,BASH")) {
            assertThat(System.getSecurityManager()).isInstanceOf(BaseSecurityManager.class);
            // waitFor() must return 0, which shows the whitelisted command really ran.
            assertThat(Runtime.getRuntime().exec(new String[]{"true"}).waitFor()).isZero();
            assertThatThrownBy(() -> Runtime.getRuntime().exec(new String[]{"bash", "-c", "true"}))
                    .isInstanceOf(SecurityException.class);
            assertThatThrownBy(() -> Runtime.getRuntime().exec(new String[]{"/bin/echo"}))
                    .isInstanceOf(SecurityException.class);
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    @SuppressWarnings("removal")
    void installedManagerRefusesForbiddenRuntimePermissions() {
        try (ConfigurableApplicationContext ignored = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE)
                .run("--talrevex.securitymanager.enable=true")) {
            assertThatThrownBy(() -> System.getSecurityManager().checkPermission(new RuntimePermission("queuePrintJob")))
                    .isInstanceOf(SecurityException.class);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
