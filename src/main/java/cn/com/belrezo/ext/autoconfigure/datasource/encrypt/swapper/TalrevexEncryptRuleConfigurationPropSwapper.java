/*
 * Converts between the property tree and ShardingSphere's EncryptRuleConfiguration in both
 * directions. Each swap builds a new result and copies the encryptors and tables maps entry by
 * entry, keeping the keys and turning each value through a sub-swapper. The two sub-swappers are
 * created once per instance and shared by every call, and no other state carries over between
 * calls.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.swapper;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptRuleProperties;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptTableRuleProperties;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptorRuleProperties;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.shardingsphere.encrypt.api.EncryptRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptTableRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptorRuleConfiguration;

public final class TalrevexEncryptRuleConfigurationPropSwapper implements PropSwapper<TalrevexEncryptRuleProperties, EncryptRuleConfiguration> {

    private final TalrevexEncryptorRuleConfigurationPropSwapper talrevexEncryptorRuleConfigurationPropSwapper = new TalrevexEncryptorRuleConfigurationPropSwapper();

    private final TalrevexEncryptTableRuleConfigurationPropSwapper encryptTableRuleConfigurationYamlSwapper = new TalrevexEncryptTableRuleConfigurationPropSwapper();

    @Override
    public TalrevexEncryptRuleProperties swap(EncryptRuleConfiguration data) {
        TalrevexEncryptRuleProperties result = new TalrevexEncryptRuleProperties();
        Map<String, EncryptorRuleConfiguration> encryptors = data.getEncryptors();
        // Maps.transformValues gives a lazy view, and putAll walks it once, so each value is
        // converted here, in the source map's order. Entries added to the source later do not
        // reach the result.
        result.getEncryptors().putAll(Maps.transformValues(encryptors, talrevexEncryptorRuleConfigurationPropSwapper::swap));
        Map<String, EncryptTableRuleConfiguration> tables = data.getTables();
        result.getTables().putAll(Maps.transformValues(tables, encryptTableRuleConfigurationYamlSwapper::swap));
        return result;
    }

    @Override
    public EncryptRuleConfiguration swap(TalrevexEncryptRuleProperties encryptRuleProp) {
        EncryptRuleConfiguration result = new EncryptRuleConfiguration();
        Map<String, TalrevexEncryptorRuleProperties> encryptors = encryptRuleProp.getEncryptors();
        // The method reference binds to the swap overload that matches the map's value type, so
        // this direction runs the reverse conversions on the same sub-swapper objects.
        result.getEncryptors().putAll(Maps.transformValues(encryptors, talrevexEncryptorRuleConfigurationPropSwapper::swap));
        Map<String, TalrevexEncryptTableRuleProperties> tables = encryptRuleProp.getTables();
        result.getTables().putAll(Maps.transformValues(tables, encryptTableRuleConfigurationYamlSwapper::swap));
        return result;
    }
}
