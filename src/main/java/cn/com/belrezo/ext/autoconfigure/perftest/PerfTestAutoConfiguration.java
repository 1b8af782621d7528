/*
 * Registers the Spring beans that let an application take part in performance-test traffic, but
 * only when the perftest.properties marker resource is on the classpath. It adds request filters
 * that detect test requests, wrappers around JDBC pools, aspects and interceptors for MongoDB,
 * Redis and HTTP async clients, and a Feign interceptor that carries the test markers on outgoing
 * calls. Each nested configuration has its own class, bean and web-type conditions, so only
 * integrations whose libraries are present get wired. The data-source post-processor swaps each
 * Hikari or DBCP2 pool for a PerfTestRoutingDataSource. It also checks that sharding or encryption
 * wrappers hold only pools that were already swapped this way. Mongo URIs are collected into a
 * static map on SpringDataMongodbPerfAspect, and environment changes are pushed into every routed
 * data source.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.utils.AopTargetUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataRegister;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestRejectProperties;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.ReactivePerfTestFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.httpclient.HttpAsyncClientPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.lettuce.LettuceConnectionFactoryBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.lettuce.LettuceConnectionFactoryMethodInterceptor;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.google.common.base.Throwables;
import com.mongodb.ConnectionString;
import com.netflix.hystrix.HystrixCommand;
import com.zaxxer.hikari.HikariDataSource;

import feign.RequestInterceptor;
import feign.hystrix.HystrixFeign;

import io.lettuce.core.RedisClient;
import io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter;
import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.MasterSlaveDataSource;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;
import io.shardingjdbc.core.rule.MasterSlaveRule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.support.NameMatchMethodPointcutAdvisor;
import org.springframework.aop.support.RootClassFilter;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.ReflectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * proxyTargetClass=true makes Spring build class-based proxies, so the aspects declared below also
 * apply to beans that implement no interface.
 */
@Configuration
@ConditionalOnClass(TransmittableThreadLocal.class)
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import({
        // Imported classes load under the same conditions as this class, so they are absent
        // whenever the marker resource or TransmittableThreadLocal is missing.
        WebSocketPerfTestConfiguration.class,
        PerfTestRejectProperties.class
})
@ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
public class PerfTestAutoConfiguration {
    // Key that perftestDiscoveryMetadataRegister writes, with value "1", into the application
    // metadata; the string is used exactly as spelled here.
    public static final String IS_PERF_TEST_SUPPORTTED_KEY = "isPerfTestSupportted";
    // Fails context startup when the system property is exactly "true", because the error message
    // says test traffic without the agent could touch production data. The default "false" lets an
    // unset property pass. The comparison is case-sensitive, so "TRUE" does not trigger it.
    @PostConstruct
    public void init(){
        if(System.getProperty( "talrevex.noagent", "false" ).equals( "true" )){
            throw new IllegalStateException( "当关闭javaagent时禁止引入spring-boot-starter-perftest包, 如需开启压测支持，请开启javaagent，否则压测时可能会导致干扰生产数据。" );
        }
    }
    // Declared only when an EtcdKVClientDelegate bean exists. The data-source post-processor
    // fetches PerfTestFootMarker with getBean when it wraps its first pool. If no
    // PerfTestFootMarker bean is defined, that lookup throws.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnBean(EtcdKVClientDelegate.class)
    static class PerfTestFootMarkerConfiguration{
        @Bean
        public PerfTestFootMarker perfTestFootMarker(EtcdKVClientDelegate etcdKVClientDelegate){
            return new PerfTestFootMarker(etcdKVClientDelegate);
        }
    }
    // Servlet stacks get a filter plus an explicit registration; the reactive variant below
    // declares only the filter bean.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class PerfTestFilterConfigurationServlet{
        @Bean
        public PerfTestFilter perfTestFilter(){
            return new PerfTestFilter();
        }
        @Bean
        public FilterRegistrationBean perfTestFilterConfigurer(PerfTestFilter perfTestFilter){
            FilterRegistrationBean registrationBean=new FilterRegistrationBean();
            registrationBean.setFilter(perfTestFilter);
            List<String> urlPatterns=new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE+3);
            return registrationBean;
        }
    }
    // The reactive stack has no FilterRegistrationBean step; the filter is exposed only as a bean.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    static class PerfTestFilterConfigurationReactive{
        @Bean
        public ReactivePerfTestFilter reactivePerfTestFilter(){
            return new ReactivePerfTestFilter();
        }
    }
    // The Mongo aspect needs both Spring Data MongoDB and AspectJ annotations on the classpath;
    // the URI map it relies on is filled by MongoDbDataSourceConfigurer.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass({
            TransmittableThreadLocal.class,
            MongoTemplate.class,
            Aspect.class
    })
    public static class SpringDataMongodbPerfConfiguration{
        @Bean
        public SpringDataMongodbPerfAspect getSpringDataMongodbPerfAspect(){
            return new SpringDataMongodbPerfAspect();
        }
    }
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(CloseableHttpAsyncClient.class)
    public static class HttpAsyncClientPostProcessorConfiguration{
        // Bean post-processors are declared static so Spring can create them without first
        // building the enclosing configuration, which would otherwise be instantiated too early to
        // be post-processed itself.
        @Bean
        public static SpecifiedBeanPostProcessor httpAsyncClientPostProcessor(){
            return new HttpAsyncClientPostProcessor();
        }
    }
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass({
            AbstractRoutingDataSource.class, //for hikari/dbcp2 datasource
            TransmittableThreadLocal.class
    })
    public static class DataSourceConfigurer{
        @Resource
        private ApplicationContext applicationContext;
        // Spring Cloud publishes EnvironmentChangeEvent after a configuration refresh. Every
        // PerfTestRoutingDataSource bean receives the same event in turn, so each can react to the
        // changed keys.
        @EventListener(EnvironmentChangeEvent.class)
        public void onEnvironmentChange(EnvironmentChangeEvent event){
            Map<String,PerfTestRoutingDataSource> map=applicationContext.getBeansOfType(PerfTestRoutingDataSource.class);
            if(map==null){
                return;
            }
            map.values().forEach(perfTestRoutingDataSource->{
                perfTestRoutingDataSource.onEnvironmentChange(event);
            });

        }
        // Static for the same early-creation reason as the HTTP async processor above; its
        // dependencies are injected into the anonymous instance's fields.
        @Bean
        public static SpecifiedBeanPostProcessor perfTestDataSourcePostProcessor(){
            return new SpecifiedBeanPostProcessor<DataSource>() {
                @Autowired
                Environment environment;
                @Resource
                private ApplicationContext applicationContext;
                private PerfTestFootMarker perfTestFootMarker;
                @Override
                public int getOrder() {
                    return -2;
                }

                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public Object postProcessBeforeInitialization(DataSource bean, String beanName) throws BeansException {
                    return bean;
                }

                // Checks run in a fixed order. Sharding and encryption wrappers are returned
                // unchanged once their inner pools pass validation, and already routed pools are
                // returned as they are so nothing is wrapped twice. DBCP2, then Hikari, pools are
                // wrapped. Any other DataSource stops startup. Example: a HikariDataSource with
                // DBCP2 on the classpath fails the BasicDataSource test, falls through, and is
                // wrapped by the second block.
                @Override
                public Object postProcessAfterInitialization(DataSource bean, String beanName) throws BeansException {
                    if(isBeanInstanceOfShardingJdbcDataSource(bean,beanName)){
                        return bean;
                    }{
                        if(isBeanInstanceOfEncryptDataSource(bean,beanName)){
                            return bean;
                        }
                    }
                    if(bean instanceof PerfTestRoutingDataSource){
                        return bean;
                    }
                    // Class.forName guards against a NoClassDefFoundError on the instanceof when
                    // dbcp2 is absent. The empty ClassNotFoundException catch lets the Hikari check run next.
                    try{
                        Class.forName("org.apache.commons.dbcp2.BasicDataSource");
                        if(bean instanceof BasicDataSource){
                            // afterPropertiesSet is called by hand because the returned wrapper
                            // replaces the bean after Spring's initialisation phase, so Spring
                            // never runs init callbacks on it.
                            PerfTestRoutingDataSource ts=new PerfTestRoutingDataSourceForDbcp2((BasicDataSource)bean,environment,getPerfTestFootMarker());
                            ts.afterPropertiesSet();
                            return ts;
                        }
                    }catch (ClassNotFoundException e){
                    }catch (Exception e){
                        // Throwables.propagate rethrows unchecked exceptions as they are and wraps
                        // checked ones in a RuntimeException, so a failure while building the
                        // wrapper aborts bean creation.
                        throw Throwables.propagate(e);
                    }
                    // Runs when DBCP2 is absent or the bean is not a BasicDataSource; the same
                    // guard pattern protects the Hikari instanceof check.
                    try{
                        Class.forName("com.zaxxer.hikari.HikariDataSource");
                        if(bean instanceof HikariDataSource){
                            PerfTestRoutingDataSource ts=new PerfTestRoutingDataSourceForHikari((HikariDataSource)bean,environment,getPerfTestFootMarker());
                            ts.afterPropertiesSet();
                            return ts;
                        }
                    }catch (ClassNotFoundException e){
                    }catch (Exception e){
                        throw Throwables.propagate(e);
                    }
                    // Reached by any DataSource that is not a sharding or encryption wrapper, not
                    // already routed, and neither DBCP2 nor Hikari. Context startup fails here.
                    throw new IllegalStateException("数据源必须定义为HikariDataSource或者BasicDataSource，否则无法支持压测，如果你需要临时迁移数据库，请暂时把spring-boot-starter-perftest包去掉，并在迁移完成后加回来");
                }
                // The footmarker is looked up lazily because post-processors are created before
                // ordinary beans. After the first wrapped pool the result is cached in the field,
                // so later pools reuse the same instance.
                private PerfTestFootMarker getPerfTestFootMarker(){
                    if(perfTestFootMarker==null){
                        perfTestFootMarker=applicationContext.getBean(PerfTestFootMarker.class);
                    }
                    return perfTestFootMarker;
                }
            };
        }
        // Returns false when ShardingSphere's EncryptDataSource class is missing or the bean is
        // not one, so the caller goes on to the other checks. Otherwise it unwraps any AOP proxy
        // and reads the private dataSourceMap by reflection. Every inner pool must already be a
        // PerfTestRoutingDataSource or startup fails. An empty map passes and returns true.
        private static boolean isBeanInstanceOfEncryptDataSource(DataSource bean,String beanName){
            try{
                Class.forName("org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource");
            }catch (ClassNotFoundException e){
                return false;
            }
            if(!(bean instanceof EncryptDataSource)){
                return false;
            }
            EncryptDataSource ds=(EncryptDataSource)bean;
            try {
                ds= (EncryptDataSource) AopTargetUtils.getTarget((EncryptDataSource)bean);
            }catch (Exception e){
                throw Throwables.propagate(e);
            }
            // The lookup relies on the library's private field name; findField returns null if
            // that name does not exist, and the next line then fails.
            Field field = ReflectionUtils.findField(EncryptDataSource.class,"dataSourceMap");
            field.setAccessible(true);
            Map<String, DataSource> dataSourceMap= (Map<String, DataSource>) ReflectionUtils.getField(field, ds);
            for(Map.Entry<String, DataSource> entry: dataSourceMap.entrySet()){
                DataSource innerDs=entry.getValue();
                if(!(innerDs instanceof PerfTestRoutingDataSource)){
                    throw new IllegalStateException("请把的EncryptDataSource数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2/Hikari）");
                }
            }
            return true;
        }
        // Returns false only when the older sharding-jdbc adapter class is missing or the bean is
        // not an adapter. A ShardingDataSource has each inner pool checked, and master-slave
        // entries are sent to processMasterSlaveDataSource. A bare MasterSlaveDataSource is
        // checked directly. Any other adapter subclass is rejected. True means the bean is left
        // unwrapped because its inner pools are already routed.
        private static boolean isBeanInstanceOfShardingJdbcDataSource(DataSource bean,String beanName){
            try{
                Class.forName("io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter");
            }catch (ClassNotFoundException e){
                return false;
            }
            if(!(bean instanceof AbstractDataSourceAdapter)){
                return false;
            }
            if(bean instanceof ShardingDataSource){
                ShardingDataSource ds=(ShardingDataSource)bean;
                try {
                    // The proxy is unwrapped so the reflective field read below is taken from the
                    // real ShardingDataSource rather than from a proxy instance.
                    ds=(ShardingDataSource) AopTargetUtils.getTarget((ShardingDataSource)bean);
                }catch (Exception e){
                    throw Throwables.propagate(e);
                }
                Field field = ReflectionUtils.findField(ShardingDataSource.class,"shardingContext");
                field.setAccessible(true);
                ShardingContext shardingContext= (ShardingContext) ReflectionUtils.getField(field, ds);
                Map<String,DataSource> dataSourceMap=shardingContext.getShardingRule().getDataSourceMap();
                for(Map.Entry<String,DataSource> entry: dataSourceMap.entrySet()){
                    DataSource innerDs=entry.getValue();
                    if(innerDs instanceof MasterSlaveDataSource){
                        processMasterSlaveDataSource((MasterSlaveDataSource)innerDs,beanName);
                        continue;
                    }
                    if(!(innerDs instanceof PerfTestRoutingDataSource)){
                        onShardingJdbcError(beanName);
                    }
                }
            }else if(bean instanceof MasterSlaveDataSource){
                processMasterSlaveDataSource((MasterSlaveDataSource)bean,beanName);
            }else {
                throw new IllegalStateException("[NOTIFYME]sharding jdbc新增的数据源暂时不支持，如遇到此问题，请联系架构组添加支持");
            }
            return true;
        }
        // The master and every slave must already be routed. Example: master routed, slaves {s0:
        // routed, s1: raw Hikari}. The loop flags s1, stops there, and onShardingJdbcError names
        // the outer bean. With no slaves, only the master is checked.
        private static void processMasterSlaveDataSource(DataSource ds,String beanName){
            MasterSlaveDataSource ds1=(MasterSlaveDataSource)ds;
            MasterSlaveRule oriRule=ds1.getMasterSlaveRule();
            DataSource oriMd=oriRule.getMasterDataSource();
            boolean throwException=false;
            if(!(oriMd instanceof PerfTestRoutingDataSource)){
                throwException=true;
            }else{//进一步判断slave
                Map<String,DataSource> slaveDataSourceMap=oriRule.getSlaveDataSourceMap();
                for(Map.Entry<String,DataSource> entry: slaveDataSourceMap.entrySet()){
                    DataSource innerDs=entry.getValue();
                    if(!(innerDs instanceof PerfTestRoutingDataSource)){
                        throwException=true;
                        break;
                    }
                }
            }
            if(throwException){
                onShardingJdbcError(beanName);
            }
        }
        // Always throws, so no caller continues past it; the message names the outer bean whose
        // inner pools must be registered as Spring beans.
        private static void onShardingJdbcError(String beanName){
            throw new IllegalStateException("请把id为["+beanName+"]的sharding-jdbc数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2）");
        }
    }
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass({
            MongoProperties.class,
            TransmittableThreadLocal.class
    })
    public static class MongoDbDataSourceConfigurer{
        // Records each MongoProperties bean's URI into a static map on
        // SpringDataMongodbPerfAspect; the bean itself is returned unchanged.
        @Bean
        public static SpecifiedBeanPostProcessor perfTestMongoDbDataSourcePostProcessor(){
            return new SpecifiedBeanPostProcessor<MongoProperties>() {
                @Override
                public int getOrder() {
                    return -2;
                }

                @Override
                public Class<MongoProperties> getBeanType() {
                    return MongoProperties.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MongoProperties bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(MongoProperties bean, String beanName) throws BeansException {
                    // Records the configured URI under its database name. This makes the same name
                    // the map key, and a second MongoProperties bean with the same database name
                    // replaces the earlier entry. A null getUri is skipped; a malformed URI fails
                    // here at startup.
                    if (bean.getUri() != null) {
                        SpringDataMongodbPerfAspect.OriginDataBaseUri.put(new ConnectionString(bean.getUri()).getDatabase(),bean.getUri());
                    }
                    return bean;
                }
            };
        }

    }

    // Defined on the outer class, so the flag is published whenever the auto-configuration itself
    // is active, whichever integrations below get wired.
    @Bean
    public DiscoveryMetadataRegister perftestDiscoveryMetadataRegister() {
        // The lambda adds only the support flag and leaves any other metadata entries in place.
        return appMetadata -> {
            appMetadata.put(IS_PERF_TEST_SUPPORTTED_KEY, "1");
        };
    }
    // The Feign interceptor is declared only when both Hystrix and Hystrix-Feign are on the
    // classpath.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
    public class PerfTestFeignConfiguration {
        @Bean
        public RequestInterceptor perfTestFeignRequestInterceptor() {
            // Runs for every outgoing Feign request but adds nothing outside test mode. In test
            // mode it always sets isPerfTestMode=true, and it sends the scene id and cluster flag
            // only when the scene id is not blank. Example: scene "s1" with isTestCluster false
            // adds three headers, the last with value "false". A blank scene adds only the mode
            // header.
            return template -> {
                if(InternalPerfTestContext.isCurrentInPerfTestMode()) {
                    template.header("isPerfTestMode", "true");
                    final String sceneId=InternalPerfTestContext.getCurrentSceneId();
                    final boolean isTestCluster=InternalPerfTestContext.isTestCluster();
                    if(StringUtils.isNotBlank( sceneId )){
                        template.header("_talrevexPerfSceneId",sceneId);
                        template.header("_talrevexPerfTestCluster",String.valueOf(isTestCluster));
                    }
                }
            };
        }
    }
    // Wired only when a RedisClient bean of that type actually exists, not just its class, because
    // the aspect has nothing to advise without one.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(value = {
            cn.com.talrevex.wolf.redis.RedisClient.class,
            Jedis.class,
            Aspect.class
    })
    @ConditionalOnBean(
            cn.com.talrevex.wolf.redis.RedisClient.class
    )
    public static class PerfTestRedisCachePluginConfiguration{
        @Bean
        public RedisClientPerfAspect perfTestRedisCachePlugin(){
            return new RedisClientPerfAspect();
        }
    }
    // Applies to Spring Data Redis over Jedis; it needs JedisConnectionFactory, Jedis and AspectJ
    // on the classpath.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(value = {
            JedisConnectionFactory.class,
            Jedis.class,
            Aspect.class
    })
    public static class PerfTestSpringDataRedisPluginConfiguration{
        @Bean
        public JedisPerfAspect perfTestSpringDataRedisPlugin(){
            return new JedisPerfAspect();
        }
    }
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(JedisPool.class)
    public static class PerfTestJedisPoolConfiguration{
        // The auto-proxy creator of this configuration puts each JedisPool bean's getResource
        // through JedisPoolInterceptor.
        @Bean
        public NameMatchMethodPointcutAdvisor perfTestJedisPoolAdvisor(){
            // The name match is exact, so only getResource is intercepted. RootClassFilter accepts
            // JedisPool and its subclasses, so other pool types are not advised.
            NameMatchMethodPointcutAdvisor advisor=new NameMatchMethodPointcutAdvisor(new JedisPoolInterceptor());
            advisor.setMappedName("getResource");
            advisor.setClassFilter(new RootClassFilter(JedisPool.class));
            return advisor;
        }
    }
    // The Lettuce post-processor is static so it is registered before ordinary beans. The method
    // interceptor is a normal bean created alongside it.
    @Configuration
    @ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
    @ConditionalOnClass(value = {
            LettuceConnectionFactory.class,
            RedisClient.class,
            Aspect.class
    })
    public static class PerfTestSpringDataLettucePluginConfiguration{
        @Bean
        public static LettuceConnectionFactoryBeanPostProcessor lettuceConnectionFactoryBeanPostProcessor(){
            return new LettuceConnectionFactoryBeanPostProcessor();
        }
        @Bean
        public LettuceConnectionFactoryMethodInterceptor lettuceConnectionFactoryMethodInterceptor(){
            return new LettuceConnectionFactoryMethodInterceptor();
        }
    }
}
