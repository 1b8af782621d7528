/*
 * Records the namespace of the job's registry configuration: the first constructor argument is
 * taken as a ZookeeperConfiguration and its namespace goes to ElasticjobMonitorManager, with
 * failures logged at info level and kept inside onConstruct.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceConstructorInterceptor;

import io.elasticjob.lite.reg.zookeeper.ZookeeperConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于记录job中配置注册中心中的namespace。
 */
public class ElasticjobRegistryInterceptor implements InstanceConstructorInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ElasticjobRegistryInterceptor.class);


    /**
     * 获取配置的namespace
     *
     * @param objInst      增强对象
     * @param allArguments 构造方法参数
     */
    @Override
    public void onConstruct(Object objInst, Object[] allArguments) {
        // Null or empty arguments leave the stored namespace unchanged.
        if (allArguments == null || allArguments.length == 0) {
            return;
        }
        try {
            // A first argument of another type throws ClassCastException, and a null one fails on
            // getNamespace; both are caught below.
            ZookeeperConfiguration configuration = (ZookeeperConfiguration) allArguments[0];

            ElasticjobMonitorManager.setJobNamespace(configuration.getNamespace());
        } catch (Exception e) {
            log.info("\u6ca1\u6709\u83b7\u53d6\u5230\u5f53\u524djob\u7684namespace");
        }
    }
}
