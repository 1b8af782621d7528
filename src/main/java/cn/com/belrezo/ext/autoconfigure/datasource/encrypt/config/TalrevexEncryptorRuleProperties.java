package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.Properties;

/**
 * One encryptor: its ShardingSphere type and the properties handed to it.
 */
public final class TalrevexEncryptorRuleProperties implements TalrevexEncryptProperties {

    private String type;

    /**
     * It starts as an empty Properties, so an encryptor with no props binds to an empty set rather
     * than null. The setter replaces the instance.
     */
    private Properties props = new Properties();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }
}
