/*
 * Spring condition that matches only when FlowReplayUtils.isReplayEnv() is false, so the beans it
 * guards are registered outside replay environments.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NotReplayEnvCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !FlowReplayUtils.isReplayEnv();
    }
}
