/*
 * Converts an encrypt table rule between ShardingSphere's EncryptTableRuleConfiguration and the
 * bindable properties form, in both directions. Each direction walks the column map and keeps
 * every key as it is. For each column it copies the plain column, cipher column, assisted query
 * column and encryptor name, without validating them or filling defaults. A table with no columns
 * gets no entries.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.swapper;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptColumnRuleProperties;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptTableRuleProperties;

import java.util.Map;

import org.apache.shardingsphere.encrypt.api.EncryptColumnRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptTableRuleConfiguration;

public final class TalrevexEncryptTableRuleConfigurationPropSwapper implements PropSwapper<TalrevexEncryptTableRuleProperties, EncryptTableRuleConfiguration> {

    @Override
    public TalrevexEncryptTableRuleProperties swap(EncryptTableRuleConfiguration data) {
        TalrevexEncryptTableRuleProperties result = new TalrevexEncryptTableRuleProperties();
        // Entries are added through result.getColumns(), so the map that call returns must be the
        // one held by result.
        for (Map.Entry<String, EncryptColumnRuleConfiguration> entry : data.getColumns().entrySet()) {
            EncryptColumnRuleConfiguration column = entry.getValue();
            TalrevexEncryptColumnRuleProperties prop = new TalrevexEncryptColumnRuleProperties();
            prop.setPlainColumn(column.getPlainColumn());
            prop.setCipherColumn(column.getCipherColumn());
            prop.setAssistedQueryColumn(column.getAssistedQueryColumn());
            prop.setEncryptor(column.getEncryptor());
            result.getColumns().put(entry.getKey(), prop);
        }
        return result;
    }

    @Override
    public EncryptTableRuleConfiguration swap(TalrevexEncryptTableRuleProperties data) {
        EncryptTableRuleConfiguration result = new EncryptTableRuleConfiguration();
        for (Map.Entry<String, TalrevexEncryptColumnRuleProperties> entry : data.getColumns().entrySet()) {
            TalrevexEncryptColumnRuleProperties prop = entry.getValue();
            // The constructor order is plain, cipher, assisted query, encryptor. All four are
            // strings, so a swapped argument would still compile.
            result.getColumns().put(entry.getKey(), new EncryptColumnRuleConfiguration(prop.getPlainColumn(), prop.getCipherColumn(),
                    prop.getAssistedQueryColumn(), prop.getEncryptor()));
        }
        return result;
    }
}
