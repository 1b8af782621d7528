/*
 * A Spring Boot condition that matches only when PerfTestUtils reports a performance-test
 * environment, so configuration can be limited to test machines; the check runs each time the
 * condition is evaluated.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.core;

import cn.com.talrevex.boot.perftest.PerfTestUtils;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class PerfTestEnvCondition extends SpringBootCondition {
    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return PerfTestUtils.isPerfTestEnv()
                ? ConditionOutcome.match("匹配到当前是压测环境")
                : ConditionOutcome.noMatch("");
    }
}
