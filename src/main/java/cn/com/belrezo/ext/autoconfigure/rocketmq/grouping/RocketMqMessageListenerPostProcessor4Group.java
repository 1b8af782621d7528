/*
 * Outside production profiles, every MessageListener bean is wrapped in an AOP proxy whose
 * interceptor routes each single-message consume call by the service group key in the message's
 * user properties. The interceptor first checks whether this instance can handle the key, either
 * by an equal configured key or by a "dev_ip_" address equal to the local IP. Failing that, it
 * picks an UP instance of the same application from Eureka and posts the message to that node's
 * dispatch URL as a Hessian2-serialized RocketMqRunInOtherNodeTask, returning the deserialized
 * reply as the consume result. On the receiving node, the task needs an ApplicationContext before
 * call() rebuilds the consume context and invokes the listener bean with the same name.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import cn.com.talrevex.boot.grouping.ServiceGroupUtils;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaClientUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.TalrevexFeignProperties;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.annotation.Resource;

import lombok.Builder;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.spring.annotation.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 为了支持rocketmq多场景测试，作此后置处理器
 */
public class RocketMqMessageListenerPostProcessor4Group implements SpecifiedBeanPostProcessor<MessageListener>, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(RocketMqMessageListenerPostProcessor4Group.class);

    private ApplicationContext applicationContext;

    /**
     * Group key of this instance; the empty default means the instance belongs to no group, which
     * the routing treats as the ungrouped pool.
     */
    @Value("${talrevex.service.group.key:}")
    private String currentServerGroupKey;
    /**
     * Used as the Eureka application name when looking up peer instances that could take a
     * forwarded message.
     */
    @Value("${spring.application.name}")
    private String currentApplicationName;

    @Override
    public Class<MessageListener> getBeanType() {
        return MessageListener.class;
    }

    @Override
    public Object postProcessBeforeInitialization(MessageListener bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(MessageListener bean, String beanName) throws BeansException {
        // Any active profile beginning with "prod" (for example "prod" or "prod-east") returns the
        // bean unwrapped, so no routing or forwarding ever happens there.
        if (Arrays.stream(applicationContext.getEnvironment().getActiveProfiles()).anyMatch(s -> s.startsWith("prod"))) {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory();

        factory.setTarget(bean);
        // Each listener bean gets its own interceptor instance, so the cached clients and the
        // refresh timestamp are kept per listener.
        factory.addAdvice(new MessageListenerMethodInterceptor(currentServerGroupKey, applicationContext, currentApplicationName));

        return factory.getProxy();
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /**
     * 拦截consumeMessage方法，判断是否需要跳转机器处理
     */
    private static class MessageListenerMethodInterceptor implements MethodInterceptor {

        private String currentServerGroupKey;

        private ApplicationContext applicationContext;
        private String currentApplicationName;

        /**
         * These are looked up from the context on first use and cached; volatile makes a cached
         * value visible to other consumer threads.
         */
        private volatile CloseableHttpClient httpClient;
        private volatile EurekaClient eurekaClient;
        /**
         * Starting at -1 makes the first call to getAllThisServerUpInstances always refresh,
         * because now minus -1 exceeds 2000.
         */
        private volatile long lastRefreshInstancesTime = -1;

        MessageListenerMethodInterceptor(String currentServerGroupKey, ApplicationContext applicationContext, String currentApplicationName) {
            this.currentServerGroupKey = currentServerGroupKey;
            this.applicationContext = applicationContext;
            this.currentApplicationName = currentApplicationName;
        }

        private EurekaClient getEurekaClient() {
            if (eurekaClient == null) {
                eurekaClient = applicationContext.getBean("eurekaClient", EurekaClient.class);
            }
            return eurekaClient;
        }

        private CloseableHttpClient getHttpClient() {
            if (httpClient == null) {
                httpClient = applicationContext.getBean("apacheHttpClient", CloseableHttpClient.class);
            }
            return httpClient;
        }

        /**
         * Returns the UP instances registered under currentApplicationName, refreshing the
         * registry at most once per 2000 ms window. For example, after a refresh at t=9000, a call
         * at t=10000 (difference 1000) reuses the cached registry, while a call at t=11500
         * (difference 2500) refreshes again.
         */
        private Stream<InstanceInfo> getAllThisServerUpInstances() {
            long now = System.currentTimeMillis();
            if ((now - lastRefreshInstancesTime) > 2000) {
                //最多每2秒同步一次服务器列表变化
                EurekaClientUtils.refreshRegistry(getEurekaClient());
                lastRefreshInstancesTime = now;
            }

            Application application = getEurekaClient().getApplication(currentApplicationName);
            // An unknown application yields an empty stream, so the callers' findAny is empty and
            // their fallback branches run.
            if (application == null) {
                return Collections.<InstanceInfo>emptyList().stream();
            }
            List<InstanceInfo> instances = application.getInstancesAsIsFromEureka();
            return instances.stream().filter(instanceInfo -> instanceInfo.getStatus() == InstanceInfo.InstanceStatus.UP);
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            // Only consumeMessage* methods whose first parameter is exactly List are routed; every
            // other call on the proxy goes straight to the target.
            if (methodName.startsWith("consumeMessage")
                    && invocation.getMethod().getParameterTypes().length >= 1
                    && invocation.getMethod().getParameterTypes()[0].equals(List.class)) {

                String beanName = resolveBeanName(invocation.getThis());
                if (beanName == null) {
                    return invocation.proceed();
                }

                // In the broadcasting model every instance already receives each message, so
                // forwarding by group would only duplicate work.
                if (invocation.getThis() instanceof MessageListenerConcurrentlyWrapper
                        && ((MessageListenerConcurrentlyWrapper) invocation.getThis()).getConsumerProperties().getMessageModel() == MessageModel.BROADCASTING) {
                    //广播消息模型，不需要切面
                    return invocation.proceed();
                }

                if (invocation.getThis() instanceof MessageListenerOrderlyWrapper
                        && ((MessageListenerOrderlyWrapper) invocation.getThis()).getConsumerProperties().getMessageModel() == MessageModel.BROADCASTING) {
                    return invocation.proceed();
                }

                Object[] args = invocation.getArguments();
                // Argument 0 is the message batch and argument 1 is the listener context, a
                // ConsumeConcurrentlyContext or a ConsumeOrderlyContext.
                List<MessageExt> list = (List<MessageExt>) args[0];
                Object messageContext = args[1];
                //一次只消费一条消息时才能按场景转发
                if (list != null && list.size() == 1) {
                    MessageExt m = list.get(0);
                    return consumeOne(invocation, m, beanName, messageContext);
                } else if (list != null && list.size() > 1 && containsServiceGroupMsg(list)) {
                    logger.warn("【RocketMQ多场景测试无法支持一次消费多条rocketmq消息】检测到当前正在进行多场景测试，rocketmq消费者一次消费了多条消息且消息中有多场景测试消息（如需支持多场景消费请设置DefaultMQPushConsumer.setConsumeMessageBatchMaxSize 为1）");
                }
            }
            return invocation.proceed();
        }

        /**
         * Only the two wrapper types carry the listener's bean name, and the remote node needs
         * that name to find its listener, so any other target disables routing.
         */
        private String resolveBeanName(Object obj) {
            //此处需要AOP必须在PostProcessor前面，否则bean的method已经被包装了取不到beanName了
            if (obj instanceof MessageListenerConcurrentlyWrapper) {
                return ((MessageListenerConcurrentlyWrapper) obj).getBeanName();
            } else if (obj instanceof MessageListenerOrderlyWrapper) {
                return ((MessageListenerOrderlyWrapper) obj).getBeanName();
            } else {
                logger.warn("【RocketMQ多场景测试】无法获取beanName，无法支持rocketmq多场景测试，应该是BeanPostProcessor顺序乱了导致的");
                return null;
            }
        }

        private boolean canProcessByCurrentMachine(String serviceGroupKeyOfMessage) {
            if (serviceGroupKeyOfMessage.equals(currentServerGroupKey)) {
                return true;
            } else if (serviceGroupKeyOfMessage.startsWith("dev_ip_")) {
                String ipFromMessage = serviceGroupKeyOfMessage.substring("dev_ip_".length());
                if (ipFromMessage.equals(NetUtils.getLocalIp())) {
                    return true;
                }
            }
            return false;
        }

        private Object consumeOne(MethodInvocation invocation, MessageExt m, String beanName, Object messageContext) throws Throwable {
            // A blank or missing key selects the ungrouped branch further down.
            String serviceGroupKeyOfMessage = m.getUserProperty("_talrevexServiceGroupKey");
            if (StringUtils.isNotBlank(serviceGroupKeyOfMessage)) {
                //RocketMQ多场景测试：如果是多场景消息，判断当前机器是否有对应场景的实例
                if (canProcessByCurrentMachine(serviceGroupKeyOfMessage)) {
                    //当前服务器可以直接处理
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，与本机匹配，将由当前服务器直接处理.", m.getTopic(), serviceGroupKeyOfMessage);
                    // The message's key is set for the duration of the local consume and removed
                    // in finally, so it is not left behind after this message whether proceed
                    // returns or throws.
                    ServiceGroupUtils.setGroupKey(serviceGroupKeyOfMessage);
                    try {
                        return invocation.proceed();
                    } finally {
                        ServiceGroupContext.removeGroupKey();
                    }
                } else {
                    // Looks for a peer whose metadata group key equals the message key, or, for a
                    // "dev_ip_" key, whose IP equals the address after the prefix. findAny picks
                    // an arbitrary one when several match.
                    InstanceInfo selectedInstance = getAllThisServerUpInstances().filter(instanceInfo -> {
                        String memberServiceGroupKey = (String) instanceInfo.getMetadata().get("talrevex.service.group.key");
                        if (serviceGroupKeyOfMessage.equals(memberServiceGroupKey)) {
                            //优先尝试精确匹配场景ID
                            return true;
                        } else if (serviceGroupKeyOfMessage.startsWith("dev_ip_")) {
                            //找serviceGroupKeyOfMessage中是否有ip
                            String ipFromMessage = serviceGroupKeyOfMessage.substring("dev_ip_".length());
                            String nodeIp = instanceInfo.getIPAddr();
                            if (ipFromMessage.equals(nodeIp)) {
                                //找serviceGroupKeyOfMessage中的ip
                                return true;
                            }
                        }
                        return false;
                    }).findAny().orElseGet(() -> {
                        // 降级兼容处理, 兼容机器上没有设置多场景ID的情况
                        if (StringUtils.isBlank(currentServerGroupKey)) {
                            // When this instance itself has no group key, it already belongs to
                            // the ungrouped pool, so null makes it consume locally instead of
                            // forwarding.
                            return null;
                        } else {
                            // Otherwise, any UP peer without a group key in its metadata becomes
                            // the fallback target.
                            return getAllThisServerUpInstances().filter(instanceInfo -> {
                                String memberServiceGroupKey = (String) instanceInfo.getMetadata().get("talrevex.service.group.key");
                                return StringUtils.isBlank(memberServiceGroupKey);
                            }).findAny().orElse(null);
                        }
                    });
                    if (selectedInstance != null) {
                        String memberServiceGroupKey = (String) selectedInstance.getMetadata().get("talrevex.service.group.key");
                        // The metadata is re-read only to tell an exact group match from the
                        // ungrouped fallback in the log; both cases forward the same way.
                        if (serviceGroupKeyOfMessage.equals(memberServiceGroupKey)) {
                            logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，与本机不匹配，转发给具有相同场景ID的目标机器:{}进行处理.", m.getTopic(), serviceGroupKeyOfMessage, selectedInstance.getIPAddr());
                        } else {
                            logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，没有找到对应的多场景服务实例，将转发给不带场景ID服务器：{}进行处理.", m.getTopic(), serviceGroupKeyOfMessage, selectedInstance.getIPAddr());
                        }
                        return submitConsumeTask2otherNode(m, messageContext, beanName, selectedInstance);
                    } else {
                        // 降级兼容处理, 兼容机器上没有设置多场景ID的情况
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，没有找到对应的多场景服务实例，当前服务器将会直接处理.", m.getTopic(), serviceGroupKeyOfMessage);
                        // No grouped or ungrouped peer was found, so the message is consumed here
                        // under its own key rather than being dropped.
                        ServiceGroupUtils.setGroupKey(serviceGroupKeyOfMessage);
                        try {
                            return invocation.proceed();
                        } finally {
                            ServiceGroupContext.removeGroupKey();
                        }
                    }
                }
            } else {
                // An ungrouped message stays here when this instance is ungrouped. A grouped
                // instance instead tries to hand the message to an ungrouped peer, and consumes it
                // itself only when none is UP.
                if (StringUtils.isBlank(currentServerGroupKey)) {
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 将由本机直接处理", m.getTopic(), serviceGroupKeyOfMessage);
                    return invocation.proceed();
                } else {
                    InstanceInfo selectedInstance = getAllThisServerUpInstances().filter(instanceInfo -> {
                        String memberServiceGroupKey = (String) instanceInfo.getMetadata().get("talrevex.service.group.key");
                        if (StringUtils.isBlank(memberServiceGroupKey)) {
                            //找没有服务组key的服务器
                            return true;
                        }
                        return false;
                    }).findAny().orElse(null);
                    if (selectedInstance != null) {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 将转发给同样没有多场景ID的服务器{}进行处理", m.getTopic(), serviceGroupKeyOfMessage, selectedInstance.getIPAddr());
                        return submitConsumeTask2otherNode(m, messageContext, beanName, selectedInstance);
                    } else {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 没有找到对应的没有多场景Id的服务器，将由本机直接处理", m.getTopic(), serviceGroupKeyOfMessage);
                        return invocation.proceed();
                    }
                }
            }
        }

        private Object submitConsumeTask2otherNode(MessageExt m, Object messageContext, String beanName, InstanceInfo selectedInstance) throws IOException {
            String rocketMQMsgDispatchUrl = selectedInstance.getHomePageUrl();
            if (StringUtils.isBlank(rocketMQMsgDispatchUrl)) {
                rocketMQMsgDispatchUrl = "http://" + selectedInstance.getIPAddr() + ":" + selectedInstance.getPort();
            }
            if (rocketMQMsgDispatchUrl.endsWith("/")) {
                rocketMQMsgDispatchUrl = rocketMQMsgDispatchUrl.substring(0, rocketMQMsgDispatchUrl.length() - 1);
            }
            rocketMQMsgDispatchUrl = rocketMQMsgDispatchUrl + "/bootext/serviceGroup/rocketmqMsgDispatch";
            //使用hessian序列化
            RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder builder = RocketMqRunInOtherNodeTask.builder()
                    .beanName(beanName)
                    .msgs(Arrays.asList(m));
            // The context's fields are copied into the task so the remote node can rebuild a
            // context of the same kind; a context of any other type sends only the bean name and
            // message.
            if (messageContext instanceof ConsumeConcurrentlyContext) {
                ConsumeConcurrentlyContext c = (ConsumeConcurrentlyContext) messageContext;
                builder.messageQueue(c.getMessageQueue());
                builder.ackIndex(c.getAckIndex());
                builder.delayLevelWhenNextConsume(c.getDelayLevelWhenNextConsume());
            } else if (messageContext instanceof ConsumeOrderlyContext) {
                ConsumeOrderlyContext c = (ConsumeOrderlyContext) messageContext;
                builder.messageQueue(c.getMessageQueue());
                builder.suspendCurrentQueueTimeMillis(c.getSuspendCurrentQueueTimeMillis());
                builder.autoCommit(c.isAutoCommit());
            }
            RocketMqRunInOtherNodeTask task = builder.build();
            HttpPost req = new HttpPost(rocketMQMsgDispatchUrl);
            byte[] bs = TalrevexFeignProperties.TalrevexFeignSerialization.HESSIAN2.serialize(task);
            ByteArrayEntity entity = new ByteArrayEntity(bs);
            req.setEntity(entity);
            // The response body is deserialized with the same Hessian2 serializer and returned as
            // this invocation's result, so the remote reply stands in for the listener's own
            // return value. The response is closed by try-with-resources, and I/O failures
            // propagate out of invoke.
            try (CloseableHttpResponse resp = getHttpClient().execute(req)) {
                byte[] retBs = IOUtils.toByteArray(resp.getEntity().getContent());
                return TalrevexFeignProperties.TalrevexFeignSerialization.HESSIAN2.deserialize(retBs);
            }
        }

        private boolean containsServiceGroupMsg(List<MessageExt> list) {
            // True when at least one message carries a non-blank group key.
            return list.stream().filter(messageExt -> StringUtils.isNotBlank(messageExt.getUserProperty("_talrevexServiceGroupKey"))).count() > 0;
        }
    }

    /**
     * Serializable carrier of one forwarded consume call: the bean name, the messages and the
     * context fields needed to replay the call on another node.
     */
    @Builder
    public static class RocketMqRunInOtherNodeTask implements Callable<Object>, Serializable {

        /**
         * Transient, so it is absent after deserialization and must be supplied through
         * setApplicationContext or injection before call() runs.
         */
        @Resource
        private transient ApplicationContext applicationContext;

        private String beanName;

        private List<MessageExt> msgs;

        private MessageQueue messageQueue;

        //for MessageListenerConcurrently
        private int delayLevelWhenNextConsume;

        private int ackIndex;

        //for MessageListenerOrderly
        private boolean autoCommit = true;
        private long suspendCurrentQueueTimeMillis = -1;

        /**
         * Resolves the listener by name and replays consumeMessage with a freshly built context of
         * the matching kind, returning the listener's result. A missing or mistyped bean becomes
         * an IllegalStateException, and any other listener type becomes an
         * UnsupportedOperationException.
         */
        @Override
        public Object call() {
            MessageListener listener;
            try {
                listener = applicationContext.getBean(beanName, MessageListener.class);
            } catch (NoSuchBeanDefinitionException | BeanNotOfRequiredTypeException e) {
                throw new IllegalStateException("【RocketMQ多场景测试】找不到beanName为" + beanName + "的messageListener，无法消费多场景的rocketmq消息；多场景测试时请至少保证项目各个分支有一样名字的MessageListener", e);
            }
            // The concurrent context receives the sender's ack index and retry delay level, so the
            // listener sees the values the sending node had.
            if (listener instanceof MessageListenerConcurrently) {
                ConsumeConcurrentlyContext consumeConcurrentlyContext = new ConsumeConcurrentlyContext(messageQueue);
                consumeConcurrentlyContext.setAckIndex(ackIndex);
                consumeConcurrentlyContext.setDelayLevelWhenNextConsume(delayLevelWhenNextConsume);
                return ((MessageListenerConcurrently) listener).consumeMessage(msgs, consumeConcurrentlyContext);
            } else if (listener instanceof MessageListenerOrderly) {
                // The orderly context receives the sender's auto-commit flag and suspend time
                // before the listener runs.
                ConsumeOrderlyContext consumeOrderlyContext = new ConsumeOrderlyContext(messageQueue);
                consumeOrderlyContext.setAutoCommit(autoCommit);
                consumeOrderlyContext.setSuspendCurrentQueueTimeMillis(suspendCurrentQueueTimeMillis);
                return ((MessageListenerOrderly) listener).consumeMessage(msgs, consumeOrderlyContext);
            } else {
                throw new UnsupportedOperationException("【RocketMQ多场景测试】暂未支持的MessageListener类型：" + listener.getClass()
                        .getName());
            }
        }

        public void setApplicationContext(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }
    }

}
