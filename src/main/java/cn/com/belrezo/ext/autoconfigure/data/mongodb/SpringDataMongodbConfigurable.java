/*
 * Wires optional MongoDB instrumentation into Spring, with each nested configuration switched on
 * by its own class and resource checks. When the perftest properties resource is present, one part
 * registers a perf-test aspect and another records each MongoProperties URI by database name. It
 * writes these into the static OriginDataBaseUri map on SpringDataMongodbPerfAspect, which the
 * aspect can read. Separately, every MongoOperations bean gets an asynchronous post-processing
 * callback that issues one query, and CAT and Sleuth plugin beans are added when their libraries
 * are on the classpath.
 */
package cn.com.belrezo.ext.autoconfigure.data.mongodb;

import brave.Span;

import cn.com.belrezo.ext.autoconfigure.cat.CatAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.data.mongodb.monitoring.SleuthMongodbPlugin;
import cn.com.belrezo.ext.autoconfigure.cat.CatSpringDataMongodbPlugin;
import cn.com.belrezo.ext.autoconfigure.perftest.SpringDataMongodbPerfAspect;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.dianping.cat.Cat;
import com.mongodb.ConnectionString;

import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@Configurable
public class SpringDataMongodbConfigurable {

    /**
     * Used only by the warm-up callback to report a failed query.
     */
    private static final Logger log = LoggerFactory.getLogger(SpringDataMongodbConfigurable.class);

    /**
     * Needs both the perftest resource and the TransmittableThreadLocal, MongoTemplate and AspectJ
     * classes; if any is missing the perf aspect bean is not defined.
     */
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass(value = {TransmittableThreadLocal.class, MongoTemplate.class, Aspect.class})
    public static class SpringDataMongodbPerfConfiguration {

        @Bean
        public SpringDataMongodbPerfAspect getSpringDataMongodbPerfAspect() {
            return new SpringDataMongodbPerfAspect();
        }

    }

    /**
     * Uses the same resource gate as the perf aspect configuration, so the URI map is filled only
     * in the setups where that aspect can also exist.
     */
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass(value = {MongoProperties.class, TransmittableThreadLocal.class})
    public static class MongoDbDataSourceConfigurer {

        @Bean
        public SpecifiedBeanPostProcessor<MongoProperties> perfTestMongoDbDataSourcePostProcessor() {
            return new SpecifiedBeanPostProcessor<MongoProperties>() {

                @Override
                public int getOrder() {
                    return -2;
                }

                @Override
                public Class<MongoProperties> getBeanType() {
                    // Limits this processor to MongoProperties beans, which is why both callbacks
                    // take MongoProperties directly.
                    return MongoProperties.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MongoProperties bean, String beanName) throws BeansException {
                    // Nothing happens before initialization; the URI is read only once the
                    // properties are fully bound.
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(MongoProperties bean, String beanName) throws BeansException {
                    // remember the original uri per database name
                    if (bean.getUri() == null) {
                        return bean;
                    }
                    // ConnectionString throws IllegalArgumentException for a malformed URI, and
                    // that exception escapes this callback.
                    ConnectionString connectionString = new ConnectionString(bean.getUri());
                    // The map is keyed by database name, so two MongoProperties beans whose URIs
                    // name the same database leave only the later URI. A URI with no database part
                    // yields a null database name, and a bean with no uri set is left unrecorded.
                    SpringDataMongodbPerfAspect.OriginDataBaseUri.put(connectionString.getDatabase(), bean.getUri());
                    // The same instance is returned, so the recorded URI is a copy of the string
                    // and the properties bean is left unchanged.
                    return bean;
                }
            };
        }

    }

    @Configuration
    @ConditionalOnClass(value = {MongoOperations.class})
    public static class MongoDbPostProcessorConfiguration {

        // Declared static so Spring can create this post-processor bean without first
        // instantiating the enclosing configuration class.
        @Bean
        public static AsyncSpecifiedBeanPostProcessor<MongoOperations> mongoDbPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<MongoOperations>() {

                @Override
                public Class<MongoOperations> getBeanType() {
                    return MongoOperations.class;
                }

                @Override
                public void postProcessAfterInitialization(MongoOperations mongoOperations, String beanName) {
                    // warm-up query to initialize the connection
                    try {
                        // Looks up a document whose id field equals "1" in test_collection and
                        // maps it to String. The result is discarded, because only the round trip
                        // to the server matters.
                        mongoOperations.findOne(Query.query(Criteria.where("id").is("1")), String.class, "test_collection");
                    } catch (Exception e) {
                        // The exception is logged and swallowed, so a failed round trip does not
                        // propagate out of the callback.
                        log.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    /**
     * Registers the CAT plugin only when CatCondition matches and the MongoOperations, Cat and
     * AspectJ classes can all be loaded.
     */
    @Configuration
    @Conditional(value = CatAutoConfiguration.CatCondition.class)
    @ConditionalOnClass(value = {MongoOperations.class, Cat.class, Aspect.class})
    public static class CatMongodbConfiguration {

        @Bean
        public CatSpringDataMongodbPlugin getCatSpringDataMongodbPlugin() {
            return new CatSpringDataMongodbPlugin();
        }

    }

    /**
     * Has no resource or condition gate beyond the classes, so the Sleuth plugin is defined
     * whenever the Brave Span, AspectJ and MongoOperations classes are present.
     */
    @Configuration
    @ConditionalOnClass(value = {Span.class, Aspect.class, MongoOperations.class})
    public static class SleuthMongodbConfiguration {

        @Bean
        public SleuthMongodbPlugin sleuthMongodbPlugin() {
            return new SleuthMongodbPlugin();
        }

    }

}
