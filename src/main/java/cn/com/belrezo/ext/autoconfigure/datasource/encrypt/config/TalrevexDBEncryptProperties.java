/*
 * Binds the talrevex.db.encrypt configuration tree: named encryptors, named policies and global
 * properties. The post-processor converts the encryptors once and walks the policies in configured
 * order, which the LinkedHashMap defaults keep. It uses the policy keys in its error messages and
 * merges the global props under each policy's own props.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from talrevex.db.encrypt.*; encryptors, policy and props default to empty so init can call
 * isEmpty without null checks.
 */
@ConfigurationProperties(prefix = TalrevexDBEncryptProperties.TALREVEX_DB_ENCRYPT_PREFIX)
public class TalrevexDBEncryptProperties {

    /**
     * Also used by the annotation above, so changing this value moves every bound key; the
     * encryptors, for example, would then be read from a different path.
     */
    public static final String TALREVEX_DB_ENCRYPT_PREFIX = "talrevex.db.encrypt";

    /**
     * 加解密组件配置
     */
    private Map<String, DBEncryptorRule> encryptors = new LinkedHashMap<>();

    /**
     * 加密规则配置
     */
    private Map<String, DBEncryptPolicy> policy = new LinkedHashMap<>();

    /**
     * 本加解密组件配置
     */
    private Properties props = new Properties();

    public Map<String, DBEncryptorRule> getEncryptors() {
        return encryptors;
    }

    public Map<String, DBEncryptPolicy> getPolicy() {
        return policy;
    }

    public Properties getProps() {
        return props;
    }

    public void setEncryptors(Map<String, DBEncryptorRule> encryptors) {
        this.encryptors = encryptors;
    }

    public void setPolicy(Map<String, DBEncryptPolicy> policy) {
        this.policy = policy;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

}
