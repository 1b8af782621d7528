/*
 * Registers one extra HBase template bean for each id found in the environment. Spring calls
 * setEnvironment first, which scans flattened property keys and collects ids.
 * registerBeanDefinitions then adds one WrappedHbaseTemplateFactoryBean definition per id, with
 * the id as constructor argument. When the bean is first needed, the factory looks the id up in
 * the injected HbaseProperties extra map. It builds a template from that entry's configuration,
 * with a connection factory of its own.
 */
package cn.com.belrezo.ext.autoconfigure.data.hbase;

import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Resource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTableInterfaceFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

/**
 * @classDesc: 类功能描述:额外的HbaseTemplate注册器
 *
 */
public class ExtraHbaseImportBeanDefinitionRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware{
    /**
     * Filled by setEnvironment before registerBeanDefinitions reads it, in the iteration order of
     * the flattened property map.
     */
    private List<String> extraHbaseTemplateIds = new ArrayList<>();

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata,BeanDefinitionRegistry registry) {
        // When no key matches, the list is empty and nothing is registered.
        for (String extraHbaseTemplateId : extraHbaseTemplateIds) {
            // Hbase 配置
            BeanDefinition extraHbaseTemplateDefinition = BeanDefinitionBuilder.genericBeanDefinition
                (WrappedHbaseTemplateFactoryBean.class).addConstructorArgValue(extraHbaseTemplateId).getBeanDefinition();
            registry.registerBeanDefinition(extraHbaseTemplateId,
                    extraHbaseTemplateDefinition);
        }
    }

    /**
     * Finds ids from keys of the form talrevex.hbase.extra.<id>.zk-quorum, e.g.
     * "talrevex.hbase.extra.log.zk-quorum" gives "log". Each id becomes a bean name as is; a
     * duplicate name makes registration fail.
     */
    @Override
    public void setEnvironment(Environment environment) {
        String hbaseExtraIdPrefix = "talrevex.hbase.extra.";
        String hbaseExtraIdPostfix = ".zk-quorum";
        // Keys are matched as flat strings, so only a key ending in the zk-quorum suffix marks an
        // id; other settings under that id play no part in finding it.
        LinkedHashMap<String, Object> props = SpringEnvironmentUtils.getFlatEnvironments(environment);
        //获取extra模式的id
        props.entrySet().stream()
                .filter(e -> e.getKey().startsWith(hbaseExtraIdPrefix) && e.getKey().endsWith(hbaseExtraIdPostfix))
                .map(e ->e.getKey().substring(hbaseExtraIdPrefix.length(),e.getKey().length()-hbaseExtraIdPostfix.length())).forEach(s->extraHbaseTemplateIds.add(s));
    }

    public static class WrappedHbaseTemplateFactoryBean implements FactoryBean<WrappedHbaseTemplate> {

        @Resource
        private HbaseProperties hbaseProperties;

        private String extraKey;
        public WrappedHbaseTemplateFactoryBean(String extraKey){
            this.extraKey = extraKey;
        }
        @Override
        public WrappedHbaseTemplate getObject() throws Exception {
            //为额外配置的hbase单独创建connection对象
            final Configuration extraHbaseTemplateConfiguration = hbaseProperties.getExtra().get(extraKey).getConfiguration();
            HTableInterfaceFactory extraHTableInterfaceFactory = new HTableConnectionFactory(
                    extraHbaseTemplateConfiguration);
            WrappedHbaseTemplate extraHbaseTemplate = new WrappedHbaseTemplate(extraHbaseTemplateConfiguration);
            // The table factory is set after construction, so tables come from this id's
            // connection factory.
            extraHbaseTemplate.setTableFactory(extraHTableInterfaceFactory);
            return extraHbaseTemplate;
        }

        @Override
        public Class<WrappedHbaseTemplate> getObjectType() {
            return WrappedHbaseTemplate.class;
        }

        @Override
        public boolean isSingleton() {
            // Singleton, so Spring calls getObject once per id and every user shares that template
            // and its connection factory.
            return true;
        }
    }

}
