/*
 * Registers one HBase Connection bean for each extra cluster name found in the environment.
 * setEnvironment scans the flattened properties for talrevex.hbase.extra.<name>.zk-quorum or
 * .zkQuorum keys and records each name. registerBeanDefinitions then registers a singleton
 * HbaseConnectionFactoryBean under that name. The factory bean builds the connection from the
 * matching HbaseProperties extra entry when the bean is first requested.
 */
package cn.com.belrezo.ext.autoconfigure.data.hbase;

import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Resource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

/**
 * <pre>
 * 			extra:
 * 				quorum = talrevex.hbase.extra.hbase-cluster-name.zk-quorum
 * 				每个 hbase-cluster-name 注册一个同名的 Connection bean
 * </pre>
 */
public class ExtraHbaseImportBeanDefinitionRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {
	/**
	 * Filled by setEnvironment and read by registerBeanDefinitions; Spring calls the Aware
	 * callback first, so the list is ready when the definitions are registered.
	 */
	private List<String> extraHbaseConnectionKeys = new ArrayList<>();

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
		for (String extraHbaseConnectionKey : extraHbaseConnectionKeys) {
			BeanDefinition extraHbaseConnectionDefinition = BeanDefinitionBuilder.genericBeanDefinition(HbaseConnectionFactoryBean.class)
					.addConstructorArgValue(extraHbaseConnectionKey)
					.getBeanDefinition();
			// The cluster name becomes the bean name unchanged and is also passed to the factory
			// bean's constructor to select its configuration.
			registry.registerBeanDefinition(extraHbaseConnectionKey, extraHbaseConnectionDefinition);
		}
	}

	@Override
	public void setEnvironment(Environment environment) {
		String hbaseExtraIdPrefix = "talrevex.hbase.extra.";
		String hbaseExtraIdPostfix = ".zk-quorum";
		String hbaseExtraIdPostfixOther = ".zkQuorum";
		LinkedHashMap<String, Object> props = SpringEnvironmentUtils.getFlatEnvironments(environment);
		// A name configured with both spellings passes this filter twice, so it is added to the
		// list twice.
		props.entrySet().stream()
				.filter(e -> e.getKey().startsWith(hbaseExtraIdPrefix) && (e.getKey().endsWith(hbaseExtraIdPostfix) || e.getKey().endsWith(hbaseExtraIdPostfixOther)))
				.map(e -> e.getKey().split("\\.")[3])
				.forEach(s -> extraHbaseConnectionKeys.add(s));
	}

	public static class HbaseConnectionFactoryBean implements FactoryBean<Connection> {

		@Resource
		private HbaseProperties hbaseProperties;

		private String extraKey;

		public HbaseConnectionFactoryBean(String extraKey) {
			this.extraKey = extraKey;
		}

		@Override
		public Connection getObject() throws Exception {
			// Runs on the first request for the bean; the extra map is looked up with the same
			// name that was recorded from the environment.
			Configuration configuration = hbaseProperties.getExtra().get(extraKey).getConfiguration();
			Connection connection = ConnectionFactory.createConnection(configuration);
			return connection;
		}

		@Override
		public Class<Connection> getObjectType() {
			return Connection.class;
		}

		@Override
		public boolean isSingleton() {
			// As a singleton, Spring caches the first result, so one connection is opened per
			// cluster name.
			return true;
		}
	}
}
