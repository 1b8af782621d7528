/*
 * Holds the encryption setup resolved for one datasource: its name, the ShardingSphere encrypt
 * rule built for it, and the merged properties. The post-processor stores one per datasource name.
 * When a bean of that name is initialized, it builds an EncryptRule and an EncryptDataSource from
 * this rule and these properties.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt;

import java.util.Properties;

import org.apache.shardingsphere.encrypt.api.EncryptRuleConfiguration;

public class DBEncryptConfig {

    private String datasource;

    private EncryptRuleConfiguration encryptRuleConfiguration;

    /**
     * Can be the very same instance as the global defaults when the policy sets no props of its
     * own, so changing it may affect other datasources.
     */
    private Properties props;

    public String getDatasource() {
        return datasource;
    }

    public EncryptRuleConfiguration getEncryptRuleConfiguration() {
        return encryptRuleConfiguration;
    }

    public Properties getProps() {
        return props;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setEncryptRuleConfiguration(EncryptRuleConfiguration encryptRuleConfiguration) {
        this.encryptRuleConfiguration = encryptRuleConfiguration;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    public DBEncryptConfig() {
    }

    public DBEncryptConfig(String datasource, EncryptRuleConfiguration encryptRuleConfiguration, Properties props) {
        this.datasource = datasource;
        this.encryptRuleConfiguration = encryptRuleConfiguration;
        this.props = props;
    }
}
