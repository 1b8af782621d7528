package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import cn.com.talrevex.boot.grouping.ServiceGroupUtils;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.Message;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Marks each message sent while a service group key is current with that key (user property
 * "_talrevexServiceGroupKey"), so that RocketMqMessageListenerPostProcessor4Group can route its
 * consumption to an instance of the same group.
 */
@Aspect
public class RocketMqProducerServiceGroupAspect {

    /**
     * Matches every send* method of MQProducer whose first parameter is a single Message.
     * Overloads that take a collection of messages are not marked.
     */
    @Around(value = "execution(* org.apache.rocketmq.client.producer.MQProducer.send*(org.apache.rocketmq.common.message.Message,..)) && args(msg,..)", argNames = "point,msg")
    public Object aroundSend(ProceedingJoinPoint point, Message msg) throws Throwable {
        String groupKey = ServiceGroupUtils.getCurrentGroupKey();
        // A blank or absent group key, or a null message, leaves the message unchanged.
        if (StringUtils.isNotBlank(groupKey) && msg != null) {
            msg.putUserProperty(ServiceGroupFilter.SERVICE_GROUP_KEY_HEADER, groupKey);
        }
        // The message is changed in place, so proceeding with the original arguments sends it with
        // the mark.
        return point.proceed();
    }
}
