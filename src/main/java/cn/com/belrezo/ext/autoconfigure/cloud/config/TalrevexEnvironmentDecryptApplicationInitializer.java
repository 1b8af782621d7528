/*
 * Runs early in context start-up and reads encrypt.key from the environment. When the key is set,
 * it builds an encryptor from it and hands the decryption of {cipher} values to Spring Cloud's
 * EnvironmentDecryptApplicationInitializer.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.config;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.bootstrap.encrypt.EnvironmentDecryptApplicationInitializer;
import org.springframework.cloud.context.encrypt.EncryptorFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;

/**
 * 解密环境中以 {cipher} 开头的配置值，密钥取自配置 encrypt.key；没有配置密钥时不做处理。
 */
public class TalrevexEnvironmentDecryptApplicationInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    public static final String ENCRYPT_KEY = "encrypt.key";

    @Override
    public int getOrder() {
        // HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this runs at Integer.MIN_VALUE + 15, ahead
        // of initializers with a larger order value.
        return Ordered.HIGHEST_PRECEDENCE + 15;
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        String key = applicationContext.getEnvironment().getProperty(ENCRYPT_KEY);
        // A key that is null, empty or only whitespace counts as missing, so values stay encrypted
        // as they are.
        if (StringUtils.isBlank(key)) {
            return;
        }
        new EnvironmentDecryptApplicationInitializer(new EncryptorFactory().create(key)).initialize(applicationContext);
    }
}
