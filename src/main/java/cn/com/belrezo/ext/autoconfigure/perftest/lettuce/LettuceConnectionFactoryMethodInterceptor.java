/*
 * Records each LettuceConnectionFactory that is constructed, other than perf-test ones. On main
 * context refresh it requires that their count equal the number of such beans and fails startup
 * otherwise, so no factory escapes the proxying that routes perf-test traffic.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.lettuce;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceConstructorInterceptor;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * 记录构造出的 LettuceConnectionFactory 实例，并校验它们都定义成了 spring bean
 */
public class LettuceConnectionFactoryMethodInterceptor implements InstanceConstructorInterceptor {

    /**
     * Weak references let recorded factories be garbage collected; the set is static and shared by
     * all interceptor instances.
     */
    private static final Set<WeakReference<LettuceConnectionFactory>> lettuceConnectionFactorys = new HashSet<>();

    @Override
    public synchronized void onConstruct(Object objInst, Object[] allArguments) {
        if (objInst instanceof CustomLettuceConnectionFactory) {
            return;
        }
        // Compares by identity, so the same instance reported more than once is recorded only
        // once.
        for (WeakReference<LettuceConnectionFactory> r : lettuceConnectionFactorys) {
            if (r.get() == objInst) {
                return;
            }
        }
        lettuceConnectionFactorys.add(new WeakReference<>((LettuceConnectionFactory) objInst));
        // The check follows the add, so the twenty-first distinct instance throws.
        if (lettuceConnectionFactorys.size() > 20) {
            throw new IllegalStateException("你的程序初始化了太多个LettuceConnectionFactory实例！");
        }
    }

    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshedEvent(MainContextRefreshedEvent event) {
        Map<String, LettuceConnectionFactory> map = event.getApplicationContext().getBeansOfType(LettuceConnectionFactory.class);
        // Compares counts only, not which instances are beans.
        if (map.size() != lettuceConnectionFactorys.size()) {
            throw new IllegalStateException("请把LettuceConnectionFactory定义成spring bean，否则无法启用Lettuce的压测功能!");
        }
    }
}
