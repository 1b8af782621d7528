/*
 * Root of the encryption property tree: encryptors and tables keyed by name, plus free-form
 * Properties. Both maps are LinkedHashMaps, so entries keep the order they were added in. The
 * getters return the live maps, which the rule swapper fills through putAll rather than through
 * the setters.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class TalrevexEncryptRuleProperties implements TalrevexEncryptProperties {

    private Map<String, TalrevexEncryptorRuleProperties> encryptors = new LinkedHashMap<>();

    private Map<String, TalrevexEncryptTableRuleProperties> tables = new LinkedHashMap<>();

    /**
     * Starts empty rather than null, but any setter can still replace this or either map with
     * null.
     */
    private Properties props = new Properties();

    public Map<String, TalrevexEncryptorRuleProperties> getEncryptors() {
        return encryptors;
    }

    public void setEncryptors(Map<String, TalrevexEncryptorRuleProperties> encryptors) {
        this.encryptors = encryptors;
    }

    public Map<String, TalrevexEncryptTableRuleProperties> getTables() {
        return tables;
    }

    public void setTables(Map<String, TalrevexEncryptTableRuleProperties> tables) {
        this.tables = tables;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

}
