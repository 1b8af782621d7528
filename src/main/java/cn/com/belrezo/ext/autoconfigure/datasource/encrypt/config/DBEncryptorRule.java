/*
 * Binds one encryptor entry: a type string and its own properties, which default to empty. Entries
 * are keyed by name in the global encryptors map and converted into ShardingSphere encryptor
 * configurations during init.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.Properties;

/**
 * 加解密组件配置
 */
public final class DBEncryptorRule {

    /**
     * 加解密组件类型
     */
    private String type;

    /**
     * 加密component 对应的属性
     */
    private Properties props = new Properties();

    public String getType() {
        return type;
    }

    public Properties getProps() {
        return props;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProps(Properties props) {
        this.props = props;
    }
}
