/*
 * Spring configuration that registers tracing plugins for MyBatis, Redis through Jedis and
 * Lettuce, Elasticsearch through the high-level REST client and Jest, and HBase. Each nested
 * configuration activates only when its client classes and Brave's Span are on the classpath.
 * AspectJ auto-proxying is turned on so that the @Aspect beans are applied. For MyBatis, a bean
 * post-processor adds the SleuthMybatisPlugin bean as an interceptor to each SqlSessionFactory or
 * SqlSessionTemplate it sees, unless one is already registered.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.Span;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.sleuth.SleuthSpringDataLettucePlugin;
import cn.com.belrezo.ext.autoconfigure.sleuth.SleuthSpringDataRedisPlugin;

import io.lettuce.core.RedisFuture;
import io.searchbox.client.JestClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.aspectj.lang.annotation.Aspect;
import org.elasticsearch.client.RestHighLevelClient;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.Jedis;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class SleuthAutoConfiguration {

	private final static Logger logger = LoggerFactory.getLogger(SleuthAutoConfiguration.class);

	@Configuration
	@ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, Span.class})
	public static class SleuthMyBatisPostProcessorConfiguration {

		@Bean
		public SleuthMybatisPlugin sleuthMybatisPlugin() {
			return new SleuthMybatisPlugin();
		}

		// Declared static so that Spring can create the post-processor without first instantiating
		// the enclosing configuration, which lets it process other beans early.
		@Bean
		public static SpecifiedBeanPostProcessor sleuthMyBatisPostProcessorConfigurer() {
			return new SleuthMybatisBeanPostProcessor();
		}

	}

	private static class SleuthMybatisBeanPostProcessor implements SpecifiedBeanPostProcessor<Object>, BeanFactoryAware{

		private BeanFactory beanFactory;

		/**
		 * Looked up lazily from the bean factory on first use instead of being injected. Volatile
		 * so a reference stored by one thread is visible to others.
		 */
		private volatile SleuthMybatisPlugin sleuthMybatisPlugin;

		private SleuthMybatisPlugin getSleuthMybatisPlugin() {
			if (sleuthMybatisPlugin == null) {
				sleuthMybatisPlugin = beanFactory.getBean(SleuthMybatisPlugin.class);
			}
			return sleuthMybatisPlugin;
		}

		@Override
		public int getOrder() {
			return -1;
		}

		@Override
		public Class<Object> getBeanType() {
			// Object is reported as the bean type; the narrowing to MyBatis types happens by
			// instanceof in postProcessAfterInitialization.
			return Object.class;
		}

		@Override
		public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
			return bean;
		}

		@Override
		public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException{
			SqlSessionFactory s = null;
			if (bean instanceof SqlSessionFactory) {
				s = (SqlSessionFactory) bean;
			}
			// A SqlSessionTemplate is resolved to its own factory; because this check runs second,
			// it wins for a bean that is both types.
			if (bean instanceof SqlSessionTemplate) {
				s = ((SqlSessionTemplate) bean).getSqlSessionFactory();
			}
			if (s == null) {
				return bean;
			}
			addInterceptor(s);
			// The bean itself is returned unchanged; only the factory's configuration is modified.
			return bean;
		}

		private void addInterceptor(SqlSessionFactory s) {
			//已经有配置过SleuthMybatisPlugin的拦截器，就不自动配置
			boolean hasCatPlugin = false;

			// Scanning the existing interceptors prevents double registration when the same
			// factory is reached twice, once as a SqlSessionFactory bean and again through a
			// SqlSessionTemplate.
			if (!CollectionUtils.isEmpty(s.getConfiguration().getInterceptors())) {
				for (Interceptor plugin : s.getConfiguration().getInterceptors()) {
					if (plugin instanceof SleuthMybatisPlugin) {
						hasCatPlugin = true;
						break;
					}
				}
			}
			if (!hasCatPlugin && getSleuthMybatisPlugin() != null) {
				s.getConfiguration().addInterceptor(getSleuthMybatisPlugin());
			}
		}

		@Override
		public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
			this.beanFactory = beanFactory;
		}
	}

	@Configuration
	@ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Span.class, Aspect.class})
	public static class SleuthSpringDataRedisAspectConfiguration {

		@Bean
		public SleuthSpringDataRedisPlugin sleuthSpringDataRedisAspectPlugin() {
			return new SleuthSpringDataRedisPlugin();
		}

	}

	@Configuration
	@ConditionalOnClass({JedisConnectionFactory.class, RedisFuture.class, Span.class, Aspect.class})
	public static class SleuthSpringDataLettuceAspectConfiguration {

		@Bean
		public SleuthSpringDataLettucePlugin sleuthSpringDataLettuceAspectPlugin() {
			return new SleuthSpringDataLettucePlugin();
		}

	}

	@Configuration
	@ConditionalOnClass({RestHighLevelClient.class, ElasticsearchOperations.class, Span.class, Aspect.class})
	public static class SleuthElasticsearchConfiguration {

		@Bean
		public SleuthElasticSearchPlugin sleuthElasticSearchPlugin() {
			return new SleuthElasticSearchPlugin();
		}

	}

	@Configuration
	@ConditionalOnClass({JestClient.class, Span.class, Aspect.class})
	public static class SleuthJestElasticsearchConfiguration {

		@Bean
		public SleuthJestElasticSearchPlugin sleuthJestElasticSearchPlugin() {
			return new SleuthJestElasticSearchPlugin();
		}

	}

	/**
	 * Registers the aspect that proxies each Table created through HTableInterfaceFactory.
	 */
	@Configuration
	@ConditionalOnClass({HbaseTemplate.class, HTable.class, Span.class, Aspect.class})
	public static class SleuthHbaseConfiguration {

		@Bean
		public SleuthHbasePlugin sleuthHbasePlugin() {
			return new SleuthHbasePlugin();
		}

	}

}
