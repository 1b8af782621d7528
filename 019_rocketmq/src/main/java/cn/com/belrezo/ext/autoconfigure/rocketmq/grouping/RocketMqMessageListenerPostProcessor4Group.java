/*
 * Wraps every RocketMQ MessageListener bean in a Spring AOP proxy unless an active profile starts
 * with "prod", so that one-message consumption can be routed among instances of the same service
 * by a group key carried in each message. The interceptor compares the message's key with this
 * instance's configured key or local IP. On a match it consumes locally with the key set in
 * ServiceGroupContext. Otherwise it picks an UP instance of the same application from Eureka,
 * posts a Hessian2-serialized RocketMqRunInOtherNodeTask to it over HTTP, and returns the decoded
 * reply as the listener's result. Broadcasting consumers and batches of several messages are
 * consumed locally unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import cn.com.talrevex.boot.utils.JarVersionUtils;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaClientUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.TalrevexFeignProperties;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.rocketmq.MessageListenerConcurrentlyWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.MessageListenerOrderlyWrapper;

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
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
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
 * 给MessageListener加上代理，多场景测试时把消息转发给对应场景的机器消费
 */
public class RocketMqMessageListenerPostProcessor4Group implements SpecifiedBeanPostProcessor<MessageListener>, ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(RocketMqMessageListenerPostProcessor4Group.class);

    /**
     * Filled by setApplicationContext, which runs before postProcessAfterInitialization reads the
     * active profiles from it.
     */
    private ApplicationContext applicationContext;
    /**
     * Defaults to an empty string when the property is absent. Blank here means this instance
     * belongs to no group, which turns off the fallback forwarding of keyed messages to ungrouped
     * peers.
     */
    @Value("${talrevex.service.group.key:}")
    private String currentServerGroupKey;
    /**
     * Name used to look up this service's instances in the Eureka registry. It has no default, so
     * startup needs the property.
     */
    @Value("${spring.application.name}")
    private String currentApplicationName;

    /**
     * Limits this processor to beans assignable to MessageListener.
     */
    @Override
    public Class<MessageListener> getBeanType() {
        return MessageListener.class;
    }

    @Override
    public Object postProcessBeforeInitialization(MessageListener bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Each proxied bean gets its own ProxyFactory and its own interceptor. Every listener
     * therefore has separate lazily resolved clients and its own refresh timestamp. A profile such
     * as "prod" or "production" matches startsWith and skips proxying.
     */
    @Override
    public Object postProcessAfterInitialization(MessageListener bean, String beanName) throws BeansException {
        boolean isOfficialEnv = Arrays.stream(applicationContext.getEnvironment().getActiveProfiles())
                .filter(s -> s.startsWith("prod")).findAny().isPresent();
        if (isOfficialEnv) {
            //生产环境不做代理，直接返回原bean
            return bean;
        }
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setTarget(bean);
        proxyFactory.addAdvice(new MessageListenerMethodInterceptor(this.currentServerGroupKey, applicationContext, currentApplicationName));
        return proxyFactory.getProxy();
    }

    /**
     * Order value handed to the surrounding post-processor mechanism. resolveBeanName depends on
     * the bean already being a wrapper when this runs.
     */
    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Intercepts every method on the proxied listener but only reroutes one-message consumeMessage
     * calls. All other calls go straight to the target.
     */
    private static class MessageListenerMethodInterceptor implements MethodInterceptor {
        private String currentServerGroupKey;
        private ApplicationContext applicationContext;
        private String currentApplicationName;
        /**
         * Resolved on first use from the application context and cached; volatile so a value set
         * by one consumer thread is seen by the others.
         */
        private volatile CloseableHttpClient httpClient;
        private volatile EurekaClient eurekaClient;
        /**
         * Starting at -1 makes the first lookup always refresh the registry, because now minus -1
         * exceeds 2000.
         */
        private volatile long lastRefreshInstancesTime = -1L;

        MessageListenerMethodInterceptor(String currentServerGroupKey, ApplicationContext applicationContext, String currentApplicationName) {
            this.currentServerGroupKey = currentServerGroupKey;
            this.applicationContext = applicationContext;
            this.currentApplicationName = currentApplicationName;
        }

        /**
         * Fetches the bean named "eurekaClient" only on first call. getBean throws if no such bean
         * exists or it has a different type, so that failure surfaces on the first routed message.
         */
        private EurekaClient getEurekaClient() {
            if (this.eurekaClient == null) {
                this.eurekaClient = this.applicationContext.getBean("eurekaClient", EurekaClient.class);
            }
            return eurekaClient;
        }

        /**
         * Same lazy lookup for the bean named "httpClient", used only when a message is forwarded.
         */
        private CloseableHttpClient getHttpClient() {
            if (this.httpClient == null) {
                this.httpClient = this.applicationContext.getBean("httpClient", CloseableHttpClient.class);
            }
            return httpClient;
        }

        //找出所有当前服务名下的在线节点列表（排除了版本号过低的节点）
        private Stream<InstanceInfo> getAllThisServerUpInstances() {
            // Throttles registry refreshes to at most one per 2000 ms per interceptor. With the
            // last refresh at 10000 ms, a call at 11500 ms reuses the cached registry, while a
            // call at 12001 ms refreshes again.
            long now = System.currentTimeMillis();
            if (now - this.lastRefreshInstancesTime > 1000 * 2) {
                //只有当距离上次刷新超过2s之后才去尝试刷新
                EurekaClientUtils.refreshRegistry(this.getEurekaClient());
                //记录上次的刷新时间
                this.lastRefreshInstancesTime = now;
            }
            Application application = this.getEurekaClient().getApplication(currentApplicationName);
            // An application missing from the registry yields an empty stream. Callers then find
            // no peer and consume locally.
            if (application == null) {
                return Collections.<InstanceInfo>emptyList().stream();
            }
            // The returned stream is lazy, and each call builds a new one. A peer counts only if
            // its status is UP and its "belreZoVersion" metadata passes JarVersionUtils' check
            // against "1.3.12".
            List<InstanceInfo> instances = application.getInstancesAsIsFromEureka();
            return instances.stream()
                    .filter(instanceInfo -> instanceInfo.getStatus() == InstanceInfo.InstanceStatus.UP)
                    .filter(instanceInfo -> {
                        String belreZoVersion = instanceInfo.getMetadata().get("belreZoVersion");
                        return JarVersionUtils.isJarVersionEqualOrGreaterThan(belreZoVersion, "1.3.12");
                    });
        }


        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            //只处理第一个参数为消息列表的consumeMessage方法
            if (methodName.startsWith("consumeMessage") && invocation.getMethod().getParameterTypes().length >= 1
                    && invocation.getMethod().getParameterTypes()[0].equals(List.class)) {
                // The bean name is sent to the peer, which looks the listener up by it. Without a
                // name the message cannot be routed, so it is consumed here unchanged.
                String beanName = resolveBeanName(invocation.getThis());
                if (beanName == null) {
                    return invocation.proceed();
                }
                // In broadcasting mode every consumer instance receives the message anyway, so
                // routing is skipped for concurrent and orderly wrappers alike.
                if (invocation.getThis() instanceof MessageListenerConcurrentlyWrapper &&
                        ((MessageListenerConcurrentlyWrapper) invocation.getThis()).getConsumerProperties()
                                .getMessageModelEnum() == MessageModel.BROADCASTING) {
                    //广播模式下不进行消息的转发
                    return invocation.proceed();
                }
                if (invocation.getThis() instanceof MessageListenerOrderlyWrapper &&
                        ((MessageListenerOrderlyWrapper) invocation.getThis()).getConsumerProperties()
                                .getMessageModelEnum() == MessageModel.BROADCASTING) {
                    //广播模式下不进行消息的转发
                    return invocation.proceed();
                }
                // The second argument is the consume context. Its concurrent or orderly fields are
                // copied into the forwarded task.
                Object[] args = invocation.getArguments();
                List<MessageExt> list = (List<MessageExt>) args[0];
                Object messageContext = args[1];
                // Only a batch of exactly one message is routed. A null, empty or multi-message
                // batch is consumed locally as a whole. A warning is logged when a multi-message
                // batch holds any keyed message, since those keyed messages are then not routed.
                if (list != null && list.size() == 1) {
                    //一条消息的场景
                    MessageExt m = list.get(0);
                    return consumeOne(invocation, m, beanName, messageContext);
                } else {
                    if(list != null && list.size() > 1 && containsServiceGroupMsg(list)){
                        logger.warn("【RocketMQ多场景测试无法支持一次消费多条rocketmq消息】检测到当前正在进行多场景测试，" +
                                "rocketmq消费者一次消费了多条消息且消息中有多场景测试消息（如需支持多场景消费请设置DefaultMQPushConsumer.setConsumeMessageBatchMaxSize 为1）");
                    }
                }
            }
            return invocation.proceed();
        }

        /**
         * Only the two wrapper types expose the bean name. For any other target, null is returned
         * with a warning.
         */
        private String resolveBeanName(Object obj) {
            if (obj instanceof MessageListenerConcurrentlyWrapper) {
                return ((MessageListenerConcurrentlyWrapper) obj).getBeanName();
            }
            if (obj instanceof MessageListenerOrderlyWrapper) {
                return ((MessageListenerOrderlyWrapper) obj).getBeanName();
            }
            logger.warn("【RocketMQ多场景测试】无法获取beanName，无法支持rocketmq多场景测试，应该是BeanPostProcessor顺序乱了导致的");
            return null;
        }

        private boolean canProcessByCurrentMachine(String serviceGroupKeyOfMessage) {
            if (serviceGroupKeyOfMessage.equals(currentServerGroupKey)) {
                return true;
            }
            if (serviceGroupKeyOfMessage.startsWith("dev_ip_")) {
                String ipFromMessage = serviceGroupKeyOfMessage.substring("dev_ip_".length());
                if (ipFromMessage.equals(NetUtils.getLocalIp())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Decision table for one message. A keyed message is consumed here if it matches this
         * instance. Otherwise it goes to a peer with the same key or IP, else to an ungrouped peer
         * when this instance is grouped, else it is consumed here. An unkeyed message goes to an
         * ungrouped peer when this instance is grouped, and is otherwise consumed here.
         */
        private Object consumeOne(MethodInvocation invocation, MessageExt m, String beanName, Object messageContext) throws Throwable {
            // The message's group key travels as a user property set by the producer side.
            String serviceGroupKeyOfMessage = m.getUserProperty("_talrevexServiceGroupKey");
            if (StringUtils.isNotBlank(serviceGroupKeyOfMessage)) {
                if (canProcessByCurrentMachine(serviceGroupKeyOfMessage)) {
                    //表明当前消息是给本机的, 允许继续执行流程, 不需要转发给其它机器
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，与本机匹配，将由当前服务器直接处理.", m.getTopic(), serviceGroupKeyOfMessage);
                    //在当前线程设置groupKey
                    ServiceGroupContext.setGroupKey(serviceGroupKeyOfMessage);
                    // Clearing the key in finally keeps a pooled consumer thread from carrying it
                    // into the next message, even when the listener throws.
                    try {
                        return invocation.proceed();
                    } finally {
                        ServiceGroupContext.removeGroupKey();
                    }
                } else {
                    //来到这里，表明groupKey无法被本机处理，必须去找目标节点消费rocketmq消息
                    InstanceInfo selectedInstance = getAllThisServerUpInstances().filter(instanceInfo -> {
                        // A peer's group key is read from its Eureka metadata under the same
                        // property name this instance is configured with.
                        String memberServiceGroupKey = (String) instanceInfo.getMetadata().get("talrevex.service.group.key");
                        //1、看各个机器的组Key是否和消息中的Key一致，一致的话就是所需目标
                        if (serviceGroupKeyOfMessage.equals(memberServiceGroupKey)) {
                            return true;
                        }
                        // For IP-style keys the peer's registered IP is compared, mirroring the
                        // local check in canProcessByCurrentMachine.
                        if (serviceGroupKeyOfMessage.startsWith("dev_ip_")) {
                            //以ip的方式标识的机器，通过IP地址去匹配
                            String ipFromMessage = serviceGroupKeyOfMessage.substring("dev_ip_".length());
                            String nodeIp = instanceInfo.getIPAddr();
                            if (ipFromMessage.equals(nodeIp)) {
                                return true;
                            }
                        }
                        return false;
                    }).findAny().orElseGet(() -> {
                        //找不到精准对应的groupKey的机器，找一台没有groupKey的机器
                        if (StringUtils.isBlank(currentServerGroupKey)) {
                            //本机没有groupKey时不转发
                            return null;
                        }
                        // This second lookup runs only when no peer matched and this instance has
                        // its own key. It may trigger another registry refresh if 2000 ms have
                        // passed. Example: a message with key "a" reaching an instance with key
                        // "b" goes to an ungrouped peer if one is UP.
                        return getAllThisServerUpInstances().filter(instanceInfo -> {
                            String memberServiceGroupKey = (String) instanceInfo.getMetadata().get("talrevex.service.group.key");
                            return StringUtils.isBlank(memberServiceGroupKey);
                        }).findAny().orElse(null);
                    });
                    // The log messages below only tell apart a same-key target from an ungrouped
                    // fallback target; both are forwarded the same way.
                    if (selectedInstance != null) {
                        String memberServiceGroupKey = (String) selectedInstance.getMetadata().get("talrevex.service.group.key");
                        if (serviceGroupKeyOfMessage.equals(memberServiceGroupKey)) {
                            //来自同一场景的转发
                            logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，与本机不匹配，转发给具有相同场景ID的目标机器:{}进行处理.", m.getTopic(), serviceGroupKeyOfMessage, selectedInstance.getIPAddr());
                        } else {
                            //转发给没有场景ID的机器
                            logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，没有找到对应的多场景服务实例，将转发给不带场景ID服务器：{}进行处理.", m.getTopic(), serviceGroupKeyOfMessage, selectedInstance.getIPAddr());
                        }
                        // The peer's deserialized reply becomes this consumeMessage call's return
                        // value, so the consume status comes from the remote listener.
                        return submitConsumeTask2otherNode(m, messageContext, beanName, selectedInstance);
                    } else {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，没有找到对应的多场景服务实例，当前服务器将会直接处理.", m.getTopic(), serviceGroupKeyOfMessage);
                        // With no peer available the message is consumed here, still under its own
                        // key so downstream code sees the scenario.
                        ServiceGroupContext.setGroupKey(serviceGroupKeyOfMessage);
                        try {
                            return invocation.proceed();
                        } finally {
                            ServiceGroupContext.removeGroupKey();
                        }
                    }
                }
            } else {
                //待消费的消息中没有groupKey， 意味着这是一个普通的服务消息
                if (StringUtils.isBlank(currentServerGroupKey)) {
                    //当前机器也没有groupKey， 直接处理
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 将由本机直接处理", m.getTopic(), serviceGroupKeyOfMessage);
                    // Neither message nor instance has a key, so this is ordinary traffic consumed
                    // without setting any context key.
                    return invocation.proceed();
                } else {
                    //当前机器有groupKey， 而消息却没有, 需要将消息转发给没有场景ID的节点进行处理
                    InstanceInfo selectedInstance = getAllThisServerUpInstances().filter(instanceInfo -> {
                        // A grouped instance hands unkeyed messages to an ungrouped peer, so
                        // scenario instances do not consume ordinary traffic.
                        String memberServiceGroupKey = (String) instanceInfo.getMetadata().get("talrevex.service.group.key");
                        return StringUtils.isBlank(memberServiceGroupKey);
                    }).findAny().orElse(null);
                    if (selectedInstance != null) {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 将转发给同样没有多场景ID的服务器{}进行处理", m.getTopic(), serviceGroupKeyOfMessage, selectedInstance.getIPAddr());
                        return submitConsumeTask2otherNode(m, messageContext, beanName, selectedInstance);
                    } else {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 没有找到对应的没有多场景Id的服务器，将由本机直接处理", m.getTopic(), serviceGroupKeyOfMessage);
                        // With no ungrouped peer available, the grouped instance consumes the
                        // unkeyed message itself, without setting a context key.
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
            rocketMQMsgDispatchUrl += "/bootext/serviceGroup/rocketmqMsgDispatch";

            // The task carries a one-element list holding the message. Its applicationContext
            // stays null, so the receiving side must supply one before call() runs.
            RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder builder = RocketMqRunInOtherNodeTask.builder().beanName(beanName).msgs(Arrays.asList(m));
            // Only the fields of the matching context type are copied. The others keep the
            // builder's primitive defaults (0 and false), which replace the task's field
            // initializers because build passes every value. A context of neither type sends only
            // the bean name and message.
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
            // The task is encoded with the same Hessian2 serializer used to decode the reply, so
            // both nodes must have these classes on the classpath.
            byte[] bs = TalrevexFeignProperties.TalrevexFeignSerialization.HESSIAN2.serialize(task);
            ByteArrayEntity entity = new ByteArrayEntity(bs);
            req.setEntity(entity);
            // The response is closed by try-with-resources. Its body is read whatever the HTTP
            // status. An IOException propagates out of invoke and fails this consume call.
            try (CloseableHttpResponse resp = getHttpClient().execute(req)) {
                byte[] retBs = IOUtils.toByteArray(resp.getEntity().getContent());
                return TalrevexFeignProperties.TalrevexFeignSerialization.HESSIAN2.deserialize(retBs);
            }
        }


        /**
         * True when at least one message in the batch carries a non-blank group key; used only for
         * the multi-message warning.
         */
        private boolean containsServiceGroupMsg(List<MessageExt> list) {
            long count = list.stream()
                    .filter(messageExt -> StringUtils.isNotBlank(messageExt.getUserProperty("_talrevexServiceGroupKey")))
                    .count();
            return count > 0;
        }

    }

    /**
     * Serializable unit of work sent to a peer. Its call() resolves the named listener locally and
     * replays the consumption with a rebuilt context.
     */
    public static class RocketMqRunInOtherNodeTask implements Callable<Object>, Serializable {
        @Resource
        private transient ApplicationContext applicationContext;
        /**
         * Must name a MessageListener bean present on the receiving node.
         */
        private String beanName;
        private List<MessageExt> msgs;
        private MessageQueue messageQueue;
        //并发消费时用于消费确认的参数
        private int delayLevelWhenNextConsume;
        /**
         * Copied from the sender's concurrent context and restored before consuming.
         */
        private int ackIndex;

        //顺序消费时的参数
        private boolean autoCommit = true;
        /**
         * This initializer is always overwritten by the constructor, which receives the builder's
         * value.
         */
        private long suspendCurrentQueueTimeMillis = -1;

        /**
         * Looks the listener up by name, builds a fresh context of the matching type around the
         * copied queue, and returns whatever consumeMessage returns. A missing or mistyped bean
         * becomes IllegalStateException. A listener that is neither concurrent nor orderly becomes
         * UnsupportedOperationException.
         */
        @Override
        public Object call() {
            MessageListener listener;
            try {
                listener = applicationContext.getBean(beanName, MessageListener.class);
            } catch (NoSuchBeanDefinitionException | BeanNotOfRequiredTypeException e) {
                throw new IllegalStateException("【RocketMQ多场景测试】找不到beanName为" + beanName + "的messageListener，无法消费多场景的rocketmq消息；" +
                        "多场景测试时请至少保证项目各个分支有一样名字的MessageListener", e);
            }
            // The concurrent check comes first, so a listener implementing both interfaces is
            // driven as concurrent.
            if (listener instanceof MessageListenerConcurrently) {
                ConsumeConcurrentlyContext consumeConcurrentlyContext = new ConsumeConcurrentlyContext(messageQueue);
                consumeConcurrentlyContext.setAckIndex(ackIndex);
                consumeConcurrentlyContext.setDelayLevelWhenNextConsume(delayLevelWhenNextConsume);
                return ((MessageListenerConcurrently) listener).consumeMessage(msgs, consumeConcurrentlyContext);
            } else if (listener instanceof MessageListenerOrderly) {
                // Orderly consumption restores the sender's auto-commit flag and suspend time on a
                // new context.
                ConsumeOrderlyContext consumeOrderlyContext = new ConsumeOrderlyContext(messageQueue);
                consumeOrderlyContext.setAutoCommit(autoCommit);
                consumeOrderlyContext.setSuspendCurrentQueueTimeMillis(suspendCurrentQueueTimeMillis);
                return ((MessageListenerOrderly) listener).consumeMessage(msgs, consumeOrderlyContext);
            }
            throw new UnsupportedOperationException("【RocketMQ多场景测试】暂未支持的MessageListener类型：" + listener.getClass().getName());
        }

        /**
         * Lets the receiving side attach its own context after decoding, since the field is not
         * transmitted.
         */
        public void setApplicationContext(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        /**
         * Package-private; built through the builder, which passes all eight values.
         */
        RocketMqRunInOtherNodeTask(ApplicationContext applicationContext, String beanName, List<MessageExt> msgs, MessageQueue messageQueue, int delayLevelWhenNextConsume, int ackIndex, boolean autoCommit, long suspendCurrentQueueTimeMillis) {
            this.applicationContext = applicationContext;
            this.beanName = beanName;
            this.msgs = msgs;
            this.messageQueue = messageQueue;
            this.delayLevelWhenNextConsume = delayLevelWhenNextConsume;
            this.ackIndex = ackIndex;
            this.autoCommit = autoCommit;
            this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
        }

        public static RocketMqRunInOtherNodeTaskBuilder builder() {
            return new RocketMqRunInOtherNodeTaskBuilder();
        }

        /**
         * Fluent builder; unset fields stay null, 0 or false and are passed as such to the task.
         */
        public static class RocketMqRunInOtherNodeTaskBuilder {
            private ApplicationContext applicationContext;
            private String beanName;
            private List<MessageExt> msgs;
            private MessageQueue messageQueue;
            private int delayLevelWhenNextConsume;
            private int ackIndex;
            private boolean autoCommit;
            private long suspendCurrentQueueTimeMillis;

            RocketMqRunInOtherNodeTaskBuilder() {
            }

            /**
             * Settable, though submitConsumeTask2otherNode never sets it, because the field is
             * transient anyway.
             */
            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder applicationContext(ApplicationContext applicationContext) {
                this.applicationContext = applicationContext;
                return this;
            }

            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder beanName(String beanName) {
                this.beanName = beanName;
                return this;
            }

            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder msgs(List<MessageExt> msgs) {
                this.msgs = msgs;
                return this;
            }

            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder messageQueue(MessageQueue messageQueue) {
                this.messageQueue = messageQueue;
                return this;
            }

            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder delayLevelWhenNextConsume(int delayLevelWhenNextConsume) {
                this.delayLevelWhenNextConsume = delayLevelWhenNextConsume;
                return this;
            }

            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder ackIndex(int ackIndex) {
                this.ackIndex = ackIndex;
                return this;
            }

            public RocketMqRunInOtherNodeTaskBuilder autoCommit(boolean autoCommit) {
                this.autoCommit = autoCommit;
                return this;
            }

            public RocketMqRunInOtherNodeTaskBuilder suspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
                this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
                return this;
            }

            /**
             * Creates a new task on each call; the builder can be reused afterwards.
             */
            public RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask build() {
                return new RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask(this.applicationContext, this.beanName, this.msgs, this.messageQueue, this.delayLevelWhenNextConsume, this.ackIndex, this.autoCommit, this.suspendCurrentQueueTimeMillis);
            }

            /**
             * Includes the message list and context in the string, so its size grows with the
             * messages held.
             */
            @Override
            public String toString() {
                return "RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder(applicationContext=" + this.applicationContext + ", beanName=" + this.beanName + ", msgs=" + this.msgs + ", messageQueue=" + this.messageQueue + ", delayLevelWhenNextConsume=" + this.delayLevelWhenNextConsume + ", ackIndex=" + this.ackIndex + ", autoCommit=" + this.autoCommit + ", suspendCurrentQueueTimeMillis=" + this.suspendCurrentQueueTimeMillis + ")";
            }
        }
    }
}
