/*
 * Wraps selected DataSource beans in a ShardingSphere EncryptDataSource, following the bound
 * encryption properties. After injection, init converts the encryptors and each policy's tables
 * into an EncryptRuleConfiguration for every listed datasource name. It records each one, with
 * merged properties, in a map. When a bean finishes initialization, its bean name is looked up in
 * that map: a match is returned wrapped, and anything else comes back unchanged. The map is filled
 * only by init, so lookups find nothing until init has run.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.DBEncryptPolicy;
import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexDBEncryptProperties;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.shardingsphere.encrypt.api.EncryptRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptTableRuleConfiguration;
import org.apache.shardingsphere.encrypt.api.EncryptorRuleConfiguration;
import org.apache.shardingsphere.encrypt.rule.EncryptRule;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;

/**
 * 从规则map 中获取对应datasource beanName 的 EncryptDataSource，匹配到时进行包装
 * @see EncryptRuleConfigurationTransformer
 */
public class EncryptDataSourceSpecifiedBeanPostProcessor implements SpecifiedBeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(EncryptDataSourceSpecifiedBeanPostProcessor.class);

    /**
     * Keyed by datasource name, which must equal the DataSource bean name for a match; written
     * only in init and read in postProcessAfterInitialization.
     */
    private final Map<String, DBEncryptConfig> dbEncryptConfigMap;


    private final EncryptRuleConfigurationTransformer encryptRuleConfigurationTransformer;

    /**
     * Field-injected, so it is available from init onward but not in the constructor.
     */
    @Resource
    private TalrevexDBEncryptProperties talrevexDBEncryptProperties;

    public EncryptDataSourceSpecifiedBeanPostProcessor(){
        this.dbEncryptConfigMap = new HashMap<>();
        this.encryptRuleConfigurationTransformer = new EncryptRuleConfigurationTransformer();
    }

    @PostConstruct
    public void init() {
        Map<String, EncryptorRuleConfiguration> encryptors = encryptRuleConfigurationTransformer.transformEncryptors(talrevexDBEncryptProperties.getEncryptors());
        Map<String, DBEncryptPolicy> policies = talrevexDBEncryptProperties.getPolicy();
        // With no encryptors or no policies the map stays empty and every bean passes through
        // unchanged; this case is silent, unlike the policy checks below, which throw.
        if(encryptors.isEmpty() || policies.isEmpty()){
            return;
        }
        Properties defaultProps = talrevexDBEncryptProperties.getProps();
        for (Map.Entry<String, DBEncryptPolicy> policyEntry: policies.entrySet()) {
            DBEncryptPolicy policy = policyEntry.getValue();
            List<String> datasources = policy.getDatasources();
            if(CollectionUtils.isEmpty(datasources)){
                throw new IllegalStateException("数据库加密配置错误，policy: "+policyEntry.getKey()+" 未配置数据源");
            }

            // Tables are converted once per policy and shared by every datasource that policy
            // lists.
            Map<String, EncryptTableRuleConfiguration> tables = encryptRuleConfigurationTransformer.transformTables(policy.getTables());
            if(tables.isEmpty()){
                throw new IllegalStateException("数据库加密配置错误，policy: "+policyEntry.getKey()+" 未配置数据库表加密关系");
            }

            for (String ds: datasources) {
                // Each datasource's rule is given all configured encryptors plus this policy's
                // tables.
                EncryptRuleConfiguration encryptRuleConfiguration = encryptRuleConfigurationTransformer.transformEncryptRuleConfiguration(encryptors, tables);
                DBEncryptConfig dbEncryptConfig = dbEncryptConfigMap.get(ds);
                // A name seen before aborts startup, whether it came from another policy or was
                // listed twice in this one; for example, policies p1 and p2 both listing ds0 fail
                // when p2 reaches ds0.
                if(dbEncryptConfig != null){
                    throw new IllegalStateException("数据库加密配置错误，同一个数据源不能配置在多个加密规则中");
                }
                dbEncryptConfigMap.put(ds, new DBEncryptConfig(ds, encryptRuleConfiguration, mergeProps(policy.getProps(), defaultProps)));
            }
        }
    }

    @Override
    public Class<DataSource> getBeanType() {
        return DataSource.class;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Quick exit when init recorded nothing, so no lookup is done for any bean.
        if(dbEncryptConfigMap.isEmpty()){
            return bean;
        }

        DBEncryptConfig dbEncryptConfig = dbEncryptConfigMap.get(beanName);
        if(dbEncryptConfig == null){
            return bean;
        }

        try {
            // The original bean becomes the delegate of the wrapper, and the wrapper is returned
            // in its place; a fresh EncryptRule is built each time a matching bean is processed.
            return new EncryptDataSource((DataSource) bean, new EncryptRule(dbEncryptConfig.getEncryptRuleConfiguration()), dbEncryptConfig.getProps());
        } catch (SQLException e) {
            throw new BeanInitializationException("包装EncryptDataSource异常", e);
        }
    }

    @Override
    public int getOrder() {
        return 100;
    }

    /**
     * Policy props override the global defaults key by key, and neither input is changed; for
     * example, defaults {a=1, b=2} with policy {b=3} give {a=1, b=3}.
     */
    private Properties mergeProps(Properties customizeProps, Properties defaultProps){
        // When there is nothing to override, the defaults object itself is returned, so several
        // datasources can share one Properties instance.
        if(customizeProps.isEmpty()){
            return defaultProps;
        }
        Properties newProp = new Properties();
        newProp.putAll(defaultProps);
        for (Map.Entry<Object, Object> entry: customizeProps.entrySet()) {
            newProp.put(entry.getKey(), entry.getValue());
        }
        return newProp;
    }

}
