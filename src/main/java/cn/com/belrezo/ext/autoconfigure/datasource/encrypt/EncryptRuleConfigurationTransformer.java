package cn.com.belrezo.ext.autoconfigure.datasource.encrypt;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.DBEncryptColumnRule;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.DBEncryptTableRule;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.DBEncryptorRule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.shardingsphere.encrypt.api.EncryptColumnRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptTableRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptorRuleConfiguration;

/**
 * Turns the talrevex.db.encrypt.* properties into ShardingSphere encrypt rule configurations.
 * A missing map gives an empty result; configured order is kept.
 */
public class EncryptRuleConfigurationTransformer {

    /**
     * Each encryptor keeps its configured name as key, and its type and props are passed through
     * unchanged. A null map gives an empty result, never null.
     */
    public Map<String, EncryptorRuleConfiguration> transformEncryptors(Map<String, DBEncryptorRule> encryptors) {
        Map<String, EncryptorRuleConfiguration> result = new LinkedHashMap<>();
        if (encryptors != null) {
            encryptors.forEach((name, rule) -> result.put(name, new EncryptorRuleConfiguration(rule.getType(), rule.getProps())));
        }
        return result;
    }

    /**
     * Each table rule's column map is read without a null check, so every configured table must
     * carry a columns map. Table and column names are kept as keys, in configured order.
     */
    public Map<String, EncryptTableRuleConfiguration> transformTables(Map<String, DBEncryptTableRule> tables) {
        Map<String, EncryptTableRuleConfiguration> result = new LinkedHashMap<>();
        if (tables != null) {
            tables.forEach((table, rule) -> {
                Map<String, EncryptColumnRuleConfiguration> columns = new LinkedHashMap<>();
                for (Map.Entry<String, DBEncryptColumnRule> entry : rule.getColumns().entrySet()) {
                    DBEncryptColumnRule column = entry.getValue();
                    columns.put(entry.getKey(), new EncryptColumnRuleConfiguration(column.getPlainColumn(), column.getCipherColumn(),
                            column.getAssistedQueryColumn(), column.getEncryptor()));
                }
                result.put(table, new EncryptTableRuleConfiguration(columns));
            });
        }
        return result;
    }

    /**
     * Each call gives a new configuration with its own maps.
     */
    public EncryptRuleConfiguration transformEncryptRuleConfiguration(Map<String, EncryptorRuleConfiguration> encryptors,
                                                                      Map<String, EncryptTableRuleConfiguration> tables) {
        // Both arguments must be non-null, because the LinkedHashMap copy constructor rejects
        // null. The copies keep insertion order, and later changes to the passed maps do not reach
        // the result.
        return new EncryptRuleConfiguration(new LinkedHashMap<>(encryptors), new LinkedHashMap<>(tables));
    }
}
