package cn.com.belrezo.ext.autoconfigure.cloud.config;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.encrypt.EncryptorFactory;
import org.springframework.context.support.GenericApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class EnvironmentDecryptTest {

    @Test
    void cipherValuesAreDecryptedWithTheConfiguredKey() {
        String cipher = "{cipher}" + new EncryptorFactory().create("s3cret").encrypt("db-password");
        new ApplicationContextRunner().withUserConfiguration(TalrevexEnvironmentEncryptionBootstrapConfiguration.class)
                .run(bootstrap -> {
                    TalrevexEnvironmentDecryptApplicationInitializer initializer =
                            bootstrap.getBean(TalrevexEnvironmentDecryptApplicationInitializer.class);

                    GenericApplicationContext withKey = new GenericApplicationContext();
                    TestPropertyValues.of("encrypt.key=s3cret", "db.password=" + cipher).applyTo(withKey);
                    initializer.initialize(withKey);
                    assertThat(withKey.getEnvironment().getProperty("db.password")).isEqualTo("db-password");

                    GenericApplicationContext withoutKey = new GenericApplicationContext();
                    TestPropertyValues.of("db.password=" + cipher).applyTo(withoutKey);
                    initializer.initialize(withoutKey);
                    assertThat(withoutKey.getEnvironment().getProperty("db.password")).isEqualTo(cipher);
                });
    }
}
