/*
 * Records each job's cron expression. This happens only for exactly four constructor arguments
 * whose second is a LiteJobConfiguration, and passes its job name and core cron to
 * ElasticjobMonitorManager.putJobCronMap.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceConstructorInterceptor;

import io.elasticjob.lite.config.LiteJobConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * job 初始化拦截器
 */
public class JobSchedulerInterceptor implements InstanceConstructorInterceptor {
    private static final Logger log = LoggerFactory.getLogger(JobSchedulerInterceptor.class);

    /**
     * 记录每个job的cron表达式
     *
     * @param objInst      增强对象
     * @param allArguments 构造方法参数
     */
    @Override
    public void onConstruct(Object objInst, Object[] allArguments) {
        if (allArguments == null || allArguments.length != 4) {
            return;
        }
        try {
            // instanceof is false for null, so a missing configuration records nothing.
            if (allArguments[1] instanceof LiteJobConfiguration) {
                LiteJobConfiguration configuration = (LiteJobConfiguration) allArguments[1];
                // 获取 job 对应的定时任务
                ElasticjobMonitorManager.putJobCronMap(configuration.getJobName(), configuration.getTypeConfig().getCoreConfig().getCron());
            }
        } catch (Exception ex) {
            // Failures in the getter chain, such as a null type or core configuration, are logged
            // with their stack trace and not rethrown.
            log.info("\u521d\u59cb\u5316\u4f5c\u4e1a\u7684\u5386\u53f2\u8f68\u8ff9\u76d1\u542c\u5668\u5f02\u5e38", ex);
        }
    }
}
