/*
 * Encrypts a value with a key, passes both to a non-web Spring Boot startup, and checks that the
 * property arrives decrypted. The test also checks that the library's
 * TalrevexEnvironmentDecryptApplicationInitializer is a bean of the parent context.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.config;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.context.encrypt.EncryptorFactory;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class EnvironmentDecryptTest {

    @Test
    void cipherValuesAreDecryptedWithTheConfiguredKey() {
        // The encryptor is built from the same key that is passed as encrypt.key below, and the
        // {cipher} prefix marks the value for decryption at startup.
        String cipher = "{cipher}" + new EncryptorFactory().create("s3cret").encrypt("db-password");
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(EnvironmentDecryptTest.class)
                .web(WebApplicationType.NONE).run("--encrypt.key=s3cret", "--db.password=" + cipher)) {
            // Spring Cloud's own bootstrap decrypts with the same key too; the bootstrap context holds the library's
            assertThat(context.getParent().getBean(TalrevexEnvironmentDecryptApplicationInitializer.class)).isNotNull();
            assertThat(context.getEnvironment().getProperty("db.password")).isEqualTo("db-password");
        }
    }
}
