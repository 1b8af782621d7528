/*
 * Binds one encryption policy: the datasource names it applies to, its table rules, and properties
 * that override the global ones. init rejects a policy that has no datasources or whose tables
 * convert to none. Props default to empty, so a policy without overrides uses the global
 * properties.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class DBEncryptPolicy {

    /**
     * 该policy 适用的目标数据源
     */
    private List<String> datasources;

    /**
     * 配置需要加密的表
     */
    private Map<String, DBEncryptTableRule> tables;


    /**
     * 本加密策略配置
     */
    private Properties props = new Properties();

    public List<String> getDatasources() {
        return datasources;
    }

    public Map<String, DBEncryptTableRule> getTables() {
        return tables;
    }

    public Properties getProps() {
        return props;
    }

    public void setDatasources(List<String> datasources) {
        this.datasources = datasources;
    }

    public void setTables(Map<String, DBEncryptTableRule> tables) {
        this.tables = tables;
    }

    public void setProps(Properties props) {
        this.props = props;
    }
}
