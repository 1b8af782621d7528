/*
 * Converts an encryptor rule between ShardingSphere's EncryptorRuleConfiguration and its
 * properties form. Only the type and the properties object are carried across.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.swapper;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptorRuleProperties;

import org.apache.shardingsphere.encrypt.api.EncryptorRuleConfiguration;

public final class TalrevexEncryptorRuleConfigurationPropSwapper implements PropSwapper<TalrevexEncryptorRuleProperties, EncryptorRuleConfiguration> {

    @Override
    public TalrevexEncryptorRuleProperties swap(EncryptorRuleConfiguration data) {
        TalrevexEncryptorRuleProperties result = new TalrevexEncryptorRuleProperties();
        result.setType(data.getType());
        result.setProps(data.getProperties());
        return result;
    }

    @Override
    public EncryptorRuleConfiguration swap(TalrevexEncryptorRuleProperties data) {
        // Type and props go straight into the constructor without a null check.
        return new EncryptorRuleConfiguration(data.getType(), data.getProps());
    }
}
