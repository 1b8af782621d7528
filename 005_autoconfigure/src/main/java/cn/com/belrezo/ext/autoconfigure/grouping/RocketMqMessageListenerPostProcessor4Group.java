/*
 * Wraps each MessageListener bean in a Spring AOP proxy, unless an active profile starts with
 * "prod", so that single-message deliveries are routed by a scenario group key. The interceptor
 * reads the key from a user property of the message. It consumes the message here when the key
 * matches this server's configured key or IP. Otherwise it picks a Hazelcast cluster member with
 * the same key, or a member without a key, and runs a serializable task there. That task looks up
 * the listener by the bean name carried by the wrapper listeners, calls it with a rebuilt consume
 * context, and its result becomes the local call's result. While a message runs locally under a
 * key, ServiceGroupContext holds that key for the thread.
 */
package cn.com.belrezo.ext.autoconfigure.grouping;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.rocketmq.MessageListenerConcurrentlyWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.MessageListenerOrderlyWrapper;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Resource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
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
 * rocketMQ多场景测试 - 非prod环境对listener进行代理 - 根据groupKey对消息进行过滤
 */
public class RocketMqMessageListenerPostProcessor4Group implements SpecifiedBeanPostProcessor<MessageListener>, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(RocketMqMessageListenerPostProcessor4Group.class);

    private ApplicationContext applicationContext;

    /**
     * This server's scenario key. When the property is absent it is the empty string, which every
     * check below treats as blank, meaning a default server with no scenario.
     */
    @Value("${talrevex.service.group.key:}")
    private String currentServerGroupKey;

    public RocketMqMessageListenerPostProcessor4Group() {
    }

    @Override
    public Class<MessageListener> getBeanType() {
        return MessageListener.class;
    }

    @Override
    public Object postProcessBeforeInitialization(MessageListener bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Returns the bean unwrapped when any active profile name starts with "prod". For example,
     * active profiles {"dev", "production"} match on the second, so the original bean is returned.
     * With no active profiles the stream is empty and the bean is proxied.
     */
    @Override
    public Object postProcessAfterInitialization(MessageListener bean, String beanName) throws BeansException {
        boolean isprodEnv = Arrays.stream(applicationContext.getEnvironment().getActiveProfiles())
                .filter(s -> s.startsWith("prod"))
                .findAny().isPresent();
        if (isprodEnv) {
            return bean;
        }

        // The proxy delegates calls to the original bean through the interceptor, and the
        // container uses the returned proxy in place of the bean. Each bean gets its own
        // interceptor instance, and so its own lazily fetched Hazelcast reference.
        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(bean);

        factory.addAdvice(new MessageListenerMethodInterceptor(currentServerGroupKey, applicationContext));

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
     * Routes consumeMessage calls; every other method passes straight through to the target.
     */
    private static class MessageListenerMethodInterceptor implements MethodInterceptor {

        /**
         * 当前服务器所标识的serverGroupKey
         */
        private String currentServerGroupKey;

        private ApplicationContext applicationContext;

        /**
         * Fetched from the context on first use rather than at construction, so the Hazelcast bean
         * is only looked up once a message needs a cluster member. volatile makes the stored
         * reference visible to other consumer threads. Two threads racing on the first call may
         * both perform the lookup.
         */
        private volatile HazelcastInstance hazelcastInstance;

        MessageListenerMethodInterceptor(String currentServerGroupKey, ApplicationContext applicationContext) {
            super();
            this.currentServerGroupKey = currentServerGroupKey;
            this.applicationContext = applicationContext;
        }

        private HazelcastInstance getHazelcastInstance() {
            if (hazelcastInstance == null) {
                hazelcastInstance = applicationContext.getBean("hazelcastInstance", HazelcastInstance.class);
            }
            return hazelcastInstance;
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();

            // Intercepts only methods whose name starts with consumeMessage and whose first
            // parameter is declared as List. This matches the consumeMessage(List, context)
            // methods of both concurrent and orderly listeners, and the second argument is then
            // taken as the consume context.
            if (methodName.startsWith("consumeMessage")
                    && invocation.getMethod().getParameterTypes().length >= 1
                    && invocation.getMethod().getParameterTypes()[0].equals(List.class)) {

                // 获取beanName：在MessageListenerConcurrentlyWrapper/MessageListenerOrderlyWrapper中有
                String beanName = resolveBeanName(invocation.getThis());
                // Without a bean name the receiving member could not find the listener, so the
                // call runs here unrouted.
                if (beanName == null) {
                    return invocation.proceed();
                }

                // 根据groupKey判断消息是否进行消费
                final Object[] args = invocation.getArguments();
                List<MessageExt> list = (List<MessageExt>) args[0];
                Object messageContext = args[1];
                // Routing is per message: exactly one message goes to consumeOne. A batch of
                // several is consumed here as a whole, only logging a warning when some message in
                // it carries a key. A null or empty list also just proceeds.
                if (list != null && list.size() == 1) {
                    MessageExt m = list.get(0);
                    return consumeOne(invocation, m, beanName, messageContext);
                } else if (list != null && list.size() > 1) {
                    if (containsServiceGroupMsg(list)) {
                        logger.warn("【RocketMQ多场景测试无法支持一次消费多条rocketmq消息】检测到当前正在进行多场景测试，rocketmq消费者一次消费了多条消息且消息中有多场景测试消息（如需支持多场景消费请设置DefaultMQPushConsumer.setConsumeMessageBatchMaxSize 为1）");
                    }
                }

                return invocation.proceed();
            } else {
                return invocation.proceed();
            }
        }

        /**
         * 获取bean的名字：获取不到时返回null，表示不对本次消息进行转发. 常出现于BeanPostProcessor执行顺序异常的情况
         */
        private String resolveBeanName(Object obj) {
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
            // 1. 适配多场景标记
            if (serviceGroupKeyOfMessage.equals(currentServerGroupKey)) {
                return true;
            }
            // 2. 适配指定ip多场景标记
            if (serviceGroupKeyOfMessage.startsWith("dev_ip_")) {
                String ipFromMessage = serviceGroupKeyOfMessage.substring("dev_ip_".length());
                if (ipFromMessage.equals(NetUtils.getLocalIp())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Decides where one message is consumed. Returns the listener's result, whether produced
         * here by invocation.proceed() or on another member by the forwarded task.
         */
        private Object consumeOne(MethodInvocation invocation, MessageExt m, String beanName, Object messageContext) throws Throwable {
            final String serviceGroupKeyOfMessage = m.getUserProperty("_talrevexServiceGroupKey");
            // Keyed message: run here if it targets this server; else forward to a member with the
            // same key or IP; else forward to a keyless member; else run here.
            if (StringUtils.isNotBlank(serviceGroupKeyOfMessage)) {
                if (canProcessByCurrentMachine(serviceGroupKeyOfMessage)) {
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，与本机匹配，将由当前服务器直接处理.", m.getTopic(), serviceGroupKeyOfMessage);
                    // The key is set only for the listener call and removed in finally, so a
                    // pooled consumer thread does not carry it into the next message, even when
                    // the listener throws.
                    ServiceGroupContext.setGroupKey(serviceGroupKeyOfMessage);
                    try {
                        return invocation.proceed();
                    } finally {
                        ServiceGroupContext.removeGroupKey();
                    }
                }
                Member selectedMember = getHazelcastInstance()
                        .getCluster().getMembers().stream()
                        .filter(member -> {
                            String memberServiceGroupKey = member.getStringAttribute("talrevex.service.group.key");
                            if (serviceGroupKeyOfMessage.equals(memberServiceGroupKey)) {
                                return true;
                            } else if (serviceGroupKeyOfMessage.startsWith("dev_ip_")) {
                                String ipFromMessage = serviceGroupKeyOfMessage.substring("dev_ip_".length());
                                String nodeIp = member.getSocketAddress().getAddress().getHostAddress();
                                if (ipFromMessage.equals(nodeIp)) {
                                    return true;
                                }
                            }
                            return false;
                        })
                        .findAny()
                        .orElseGet(() -> {
                            // Fallback when no member matched. A keyless server returns null and
                            // so handles the message itself. A keyed server instead looks for any
                            // member whose talrevex.service.group.key attribute is blank. That
                            // member attribute is read separately from this server's @Value
                            // property.
                            if (StringUtils.isBlank(currentServerGroupKey)) {
                                return null;
                            }
                            // 所有没有groupKey的服务器机器
                            return getHazelcastInstance()
                                    .getCluster().getMembers().stream()
                                    .filter(member -> {
                                        String memberServiceGroupKey = member.getStringAttribute("talrevex.service.group.key");
                                        return StringUtils.isBlank(memberServiceGroupKey);
                                    })
                                    .findAny()
                                    .orElse(null);

                        });
                // 从 hz 集群内选取一台
                if (selectedMember != null) {

                    // The log branch tests only equality of keys; both branches forward the
                    // message the same way.
                    String memberServiceGroupKey = selectedMember.getStringAttribute("talrevex.service.group.key");
                    if (serviceGroupKeyOfMessage.equals(memberServiceGroupKey)) {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，与本机不匹配，转发给具有相同场景ID的目标机器:{}进行处理.",
                                m.getTopic(), serviceGroupKeyOfMessage, selectedMember.getSocketAddress().getHostName());
                    } else {
                        logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，没有找到对应的多场景服务实例，将转发给不带场景ID服务器：{}进行处理.",
                                m.getTopic(), serviceGroupKeyOfMessage, selectedMember.getSocketAddress().getHostName());
                    }
                    // 1. 将消息转发至其他节点进行消费
                    return submitConsumeTask2otherNode(m, messageContext, beanName, selectedMember);
                } else {
                    // No member found, so the message is consumed here, still exposing the message
                    // key on the thread.
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}，没有找到对应的多场景服务实例，当前服务器将会直接处理.", m.getTopic(), serviceGroupKeyOfMessage);
                    ServiceGroupContext.setGroupKey(serviceGroupKeyOfMessage);
                    try {
                        return invocation.proceed();
                    } finally {
                        ServiceGroupContext.removeGroupKey();
                    }
                }
            } else {

                // 1. consumer未设置groupKey，说明当前服务就是默认服务
                //    直接消费即可
                if (StringUtils.isBlank(currentServerGroupKey)) {
                    // Unkeyed message on a default server: processed here without setting any
                    // group key.
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 将由本机直接处理", m.getTopic(), serviceGroupKeyOfMessage);
                    return invocation.proceed();
                }

                // 2. consumer设置了groupKey，当前消息没有groupKey
                //    则将消息转发到本次无groupKey的机器进行消费
                Member selectedMember = getHazelcastInstance()
                        .getCluster().getMembers().stream()
                        .filter(member -> {
                            // Unkeyed message on a keyed server: any member with a blank key is
                            // chosen. Unkeyed traffic therefore leaves scenario servers whenever a
                            // default server is in the cluster.
                            String memberServiceGroupKey = member.getStringAttribute("talrevex.service.group.key");
                            return StringUtils.isBlank(memberServiceGroupKey);
                        })
                        .findAny()
                        .orElse(null);
                // 从 hz 集群内选取一台
                if (selectedMember != null) {
                    logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 将转发给同样没有多场景ID的服务器{}进行处理", m.getTopic(), serviceGroupKeyOfMessage, selectedMember.getSocketAddress().getHostName());
                    return submitConsumeTask2otherNode(m, messageContext, beanName, selectedMember);
                }
                // 3. 在设置了groupKey的机器中没有找到没有groupKey的机器，则由本机承接消费任务
                logger.info("【RocketMQ多场景测试】当前收到消息的topic:{}, 多场景key:{}, 没有找到对应的没有多场景Id的服务器，将由本机直接处理", m.getTopic(), serviceGroupKeyOfMessage);
                // Runs here without setting a group key, because the message has none.
                return invocation.proceed();
            }

        }

        /**
         * Ships one message to the chosen member's rocketmq-consume executor and blocks until the
         * task finishes. The remote listener's return value, e.g. a ConsumeConcurrentlyStatus,
         * becomes this call's result. An exception thrown remotely arrives as an
         * ExecutionException from future.get and propagates out of invoke.
         */
        private Object submitConsumeTask2otherNode(MessageExt m, Object messageContext, String beanName, Member selectedMember)
                throws ExecutionException, RejectedExecutionException, InterruptedException {
            // 使用hz转发消息
            // 注意：通过hz进行传输，如果不实现serializable会有这个异常：Instance of class is not Serializable
            IExecutorService executorService = getHazelcastInstance().getExecutorService("rocketmq-consume");
            // The builder's applicationContext is left unset. The receiving member injects its own
            // context through setHazelcastInstance, and the field is transient, so it would not
            // travel in any case.
            RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder builder = RocketMqRunInOtherNodeTask.builder()
                    .beanName(beanName)
                    .msgs(Arrays.asList(m));
            // Only the context fields the matching listener type uses are copied. With any other
            // context object the builder keeps its defaults: ackIndex 0, autoCommit false, suspend
            // time 0.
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
            // future.get() has no timeout, so the local consumer thread waits as long as the
            // remote listener runs.
            Future<Object> future = executorService.submitToMember(task, selectedMember);
            return future.get();
        }

        /**
         * True when at least one message in the batch carries a non-blank key; used only to decide
         * whether to log the batch warning.
         */
        private boolean containsServiceGroupMsg(List<MessageExt> list) {
            return list.stream().filter(messageExt -> StringUtils.isNotBlank(messageExt.getUserProperty("_talrevexServiceGroupKey"))).count() > 0;
        }

        /**
         * rocketmq-consume 任务: 转发到其他机器进行消费
         */
        static class RocketMqRunInOtherNodeTask implements Callable<Object>, Serializable, HazelcastInstanceAware {

            @Resource
            private transient ApplicationContext applicationContext;
            private String beanName;
            private List<MessageExt> msgs;
            private MessageQueue messageQueue;
            private int delayLevelWhenNextConsume;
            private int ackIndex;
            /**
             * The constructor always overwrites these initializers, so a task from the builder
             * carries the builder's values rather than true and -1.
             */
            private boolean autoCommit = true;
            private long suspendCurrentQueueTimeMillis = -1;

            /**
             * Hazelcast calls this on the member that runs the task, before call(). It takes the
             * Spring context stored under "applicationContext" in that member's Hazelcast user
             * context and autowires this task with it. Each member therefore needs its context
             * registered under that key.
             */
            @Override
            public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
                final ApplicationContext applicationContext = (ApplicationContext) hazelcastInstance.getUserContext().get("applicationContext");
                applicationContext.getAutowireCapableBeanFactory().autowireBean(this);
            }

            /**
             * Runs on the target member. It looks up the listener by the sender's bean name, so
             * each member must define a MessageListener under the same name, then calls it with
             * the carried single-message list.
             */
            @Override
            public Object call() throws Exception {
                MessageListener listener = null;
                try {
                    listener = applicationContext.getBean(beanName, MessageListener.class);
                } catch (NoSuchBeanDefinitionException | BeanNotOfRequiredTypeException e) {
                    throw new IllegalStateException("【RocketMQ多场景测试】" +
                            "找不到beanName为" + beanName + "的messageListener，无法消费多场景的rocketmq消息；" +
                            "多场景测试时请至少保证项目各个分支有一样名字的MessageListener", e);
                }
                // Builds a fresh context of the listener's own kind from the copied fields. The
                // listener type on this member, not the context type on the sender, picks the
                // branch; fields the sender did not copy keep the builder defaults.
                if (listener instanceof MessageListenerConcurrently) {
                    ConsumeConcurrentlyContext consumeConcurrentlyContext = new ConsumeConcurrentlyContext(messageQueue);
                    consumeConcurrentlyContext.setAckIndex(ackIndex);
                    consumeConcurrentlyContext.setDelayLevelWhenNextConsume(delayLevelWhenNextConsume);
                    return ((MessageListenerConcurrently) listener)
                            .consumeMessage(msgs, consumeConcurrentlyContext);
                } else if (listener instanceof MessageListenerOrderly) {
                    ConsumeOrderlyContext consumeOrderlyContext = new ConsumeOrderlyContext(messageQueue);
                    consumeOrderlyContext.setAutoCommit(autoCommit);
                    consumeOrderlyContext.setSuspendCurrentQueueTimeMillis(suspendCurrentQueueTimeMillis);
                    return ((MessageListenerOrderly) listener)
                            .consumeMessage(msgs, consumeOrderlyContext);
                } else {
                    throw new UnsupportedOperationException("【RocketMQ多场景测试】暂未支持的MessageListener类型："
                            + listener.getClass().getName());
                }
            }

            /**
             * build() calls this. The applicationContext argument is null when the task comes from
             * submitConsumeTask2otherNode, and the field is transient, so it does not survive
             * transfer.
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
             * Fluent builder: each setter stores one value and returns the builder. Unset fields
             * keep Java defaults (null, 0, false), and build() passes all of them to the
             * constructor.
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

                public RocketMqRunInOtherNodeTaskBuilder applicationContext(ApplicationContext applicationContext) {
                    this.applicationContext = applicationContext;
                    return this;
                }

                public RocketMqRunInOtherNodeTaskBuilder beanName(String beanName) {
                    this.beanName = beanName;
                    return this;
                }

                public RocketMqRunInOtherNodeTaskBuilder msgs(List<MessageExt> msgs) {
                    this.msgs = msgs;
                    return this;
                }

                public RocketMqRunInOtherNodeTaskBuilder messageQueue(MessageQueue messageQueue) {
                    this.messageQueue = messageQueue;
                    return this;
                }

                public RocketMqRunInOtherNodeTaskBuilder delayLevelWhenNextConsume(int delayLevelWhenNextConsume) {
                    this.delayLevelWhenNextConsume = delayLevelWhenNextConsume;
                    return this;
                }

                public RocketMqRunInOtherNodeTaskBuilder ackIndex(int ackIndex) {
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

                public RocketMqRunInOtherNodeTask build() {
                    return new RocketMqRunInOtherNodeTask(applicationContext, beanName, msgs, messageQueue, delayLevelWhenNextConsume, ackIndex, autoCommit, suspendCurrentQueueTimeMillis);
                }

                /**
                 * Text form of all builder field values, including the message list, for
                 * diagnostics.
                 */
                public String toString() {
                    return "RocketMqMessageListenerPostProcessor4Group.MessageListenerMethodInterceptor.RocketMqRunInOtherNodeTask.RocketMqRunInOtherNodeTaskBuilder(applicationContext=" + this.applicationContext + ", beanName=" + this.beanName + ", msgs=" + this.msgs + ", messageQueue=" + this.messageQueue + ", delayLevelWhenNextConsume=" + this.delayLevelWhenNextConsume + ", ackIndex=" + this.ackIndex + ", autoCommit=" + this.autoCommit + ", suspendCurrentQueueTimeMillis=" + this.suspendCurrentQueueTimeMillis + ")";
                }
            }
        }
    }
}
