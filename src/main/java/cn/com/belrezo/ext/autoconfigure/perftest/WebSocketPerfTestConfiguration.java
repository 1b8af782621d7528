/*
 * Carries perf-test state from a WebSocket's HTTP handshake into the thread that handles each
 * later message. It is active only when the classpath resource autoconfig/perftest.properties
 * exists and the TransmittableThreadLocal, WebSocketHandlerMapping and
 * WebSocketMessageBrokerConfigurer classes are present. A bean post-processor puts a handshake
 * interceptor first on SockJS and plain WebSocket handlers. That interceptor copies the perf-test
 * flag, scene id and cluster flag from the servlet request into session attributes. Two readers
 * then set InternalPerfTestContext from those attributes and clear it afterwards: a handler
 * decorator for raw WebSocket messages, and an executor channel interceptor for the STOMP inbound
 * channel.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;
import org.springframework.web.socket.handler.WebSocketHandlerDecoratorFactory;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.WebSocketHandlerMapping;
import org.springframework.web.socket.server.support.WebSocketHttpRequestHandler;
import org.springframework.web.socket.sockjs.support.SockJsHttpRequestHandler;
import org.springframework.web.socket.sockjs.transport.TransportHandlingSockJsService;

/**
 * 支持基于websocket的场景压测
 * 注意 目前仅支持SockJsHttpRequestHandler、WebSocketHttpRequestHandler，其他暂时无法支持
 */
@Configuration
@ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
@ConditionalOnClass({
        TransmittableThreadLocal.class, WebSocketHandlerMapping.class, WebSocketMessageBrokerConfigurer.class
})
public class WebSocketPerfTestConfiguration {

    private static final Logger log = LoggerFactory.getLogger(WebSocketPerfTestConfiguration.class);

    /**
     * 为sockjs和websocket处理类加入压测握手拦截器
     */
    @Bean
    public static SpecifiedBeanPostProcessor<WebSocketHandlerMapping> webSocketHandlerMappingSpecifiedBeanPostProcessor() {
        // Declared static so Spring can create this post-processor without first building the
        // configuration instance.
        return new SpecifiedBeanPostProcessor<WebSocketHandlerMapping>() {
            @Override
            public Class<WebSocketHandlerMapping> getBeanType() {
                return WebSocketHandlerMapping.class;
            }

            @Override
            public Object postProcessBeforeInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                // Nothing to change before initialization; the URL map is read only after the
                // mapping has been initialized.
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                // Each map value is the request handler registered for a URL pattern; only two
                // handler types can take the interceptor.
                for (Object rh : bean.getUrlMap().values()) {
                    if (rh instanceof SockJsHttpRequestHandler) {
                        // The cast assumes the SockJS service is a TransportHandlingSockJsService.
                        // Insertion at index 0 makes the perf-test interceptor run before
                        // interceptors already registered, so its attributes are present for them.
                        SockJsHttpRequestHandler rh1 = (SockJsHttpRequestHandler) rh;
                        ((TransportHandlingSockJsService) rh1.getSockJsService()).getHandshakeInterceptors()
                                .add(0, new PerfTestHandshakeInterceptor());
                    } else if (rh instanceof WebSocketHttpRequestHandler) {
                        WebSocketHttpRequestHandler rh1 = (WebSocketHttpRequestHandler) rh;
                        // Also placed at index 0 so the perf-test attributes are set first during
                        // this handler's handshake.
                        rh1.getHandshakeInterceptors().add(0, new PerfTestHandshakeInterceptor());
                    }  else {
                        // Sessions opened through other handler types get no perf-test attributes,
                        // so their messages are always handled as normal traffic.
                        log.warn("暂时不支持对此websocket处理类：【{}】的压测, 请使用sockjs或stomp", rh.getClass().toString());
                    }
                }
                return bean;
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }

    // Runs at handshake time on the servlet request thread, where PerfTestUtils can still read the
    // perf-test markers from the HTTP request.
    public static class PerfTestHandshakeInterceptor implements HandshakeInterceptor {

        @Override
        public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
            // Only servlet-backed requests expose the HttpServletRequest that PerfTestUtils reads;
            // other request types pass through with no attributes added.
            if (request instanceof ServletServerHttpRequest) {
                setPerfTestAttributes((ServletServerHttpRequest) request, attributes);
            }
            // Never blocks a handshake; perf-test detection only adds attributes.
            return true;
        }

        @Override
        public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {

        }

        private void setPerfTestAttributes(ServletServerHttpRequest request, Map<String, Object> attributes) {
            ServletServerHttpRequest req = request;
            // 握手时把压测标识写入会话属性，供后续消息处理使用
            if (PerfTestUtils.isPerfTestRequest(req.getServletRequest())) {
                // Stored as Boolean true because both readers test it with Boolean.TRUE.equals; a
                // String "true" would not match.
                attributes.put("_talrevexPerf", true);
                String sceneId = PerfTestUtils.getPerfTestSceneId(req.getServletRequest());
                boolean isTestCluster = PerfTestUtils.isPerfTestCluster(req.getServletRequest());
                // The cluster flag is stored as a String, matching the String cast and
                // Boolean.valueOf on the reading side. With no sceneId, only _talrevexPerf is set, so
                // readers get null for both the scene id and the cluster flag, and the flag parses
                // as false.
                if (StringUtils.isNotBlank(sceneId)) {
                    attributes.put("_talrevexPerfSceneId", sceneId);
                    attributes.put("_talrevexPerfTestCluster", String.valueOf(isTestCluster));
                }
            }
        }
    }

    @Bean
    public WebSocketMessageBrokerConfigurer bootWebSocketMessageBrokerConfigurer() {
        // Adds no STOMP endpoints; it only hooks the transport and the inbound channel.
        return new WebSocketMessageBrokerConfigurer() {
            @Override
            public void registerStompEndpoints(StompEndpointRegistry registry) {
            }

            @Override
            public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
                // Wraps every WebSocketHandler so each raw message is handled with the session's
                // perf-test state on the current thread.
                registration.addDecoratorFactory(new WebSocketHandlerDecoratorFactory() {
                    @Override
                    public WebSocketHandler decorate(final WebSocketHandler handler) {
                        return new WebSocketHandlerDecorator(handler) {
                            @Override
                            public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
                                try {
                                    // 进行压测请求初始化
                                    Map<String, Object> sessionAttr = session.getAttributes();
                                    // Sessions without the flag, or with no attribute map, are
                                    // left in normal mode.
                                    if (sessionAttr != null && Boolean.TRUE.equals(sessionAttr.get("_talrevexPerf"))) {
                                        String perfTestSceneId = (String) sessionAttr.get("_talrevexPerfSceneId");
                                        // Boolean.valueOf on a missing (null) String gives false,
                                        // so a session flagged without a scene id is treated as
                                        // outside the test cluster.
                                        boolean isTestCluster = Boolean.valueOf((String) sessionAttr.get("_talrevexPerfTestCluster"));
                                        // Set just before delegation, and cleared in the finally
                                        // block even if the handler throws, so a reused thread
                                        // does not carry perf-test state into an unrelated
                                        // message.
                                        InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
                                    }
                                    super.handleMessage(session, message);
                                } finally {
                                    InternalPerfTestContext.markAsNormal();
                                }
                            }
                        };
                    }
                });
            }

            @Override
            public void configureClientInboundChannel(ChannelRegistration registration) {
                // An ExecutorChannelInterceptor is used because beforeHandle and
                // afterMessageHandled run on the thread that invokes each handler. preSend runs on
                // the sending thread instead, which may differ from the thread that handles the
                // message.
                registration.interceptors(new ExecutorChannelInterceptor() {
                    @Override
                    public Message<?> preSend(Message<?> message, MessageChannel channel) {
                        // Pass-through: the send and receive hooks leave messages unchanged and
                        // never block receiving.
                        return message;
                    }

                    @Override
                    public void postSend(Message<?> message, MessageChannel channel, boolean sent) {

                    }

                    @Override
                    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {

                    }

                    @Override
                    public boolean preReceive(MessageChannel channel) {
                        return true;
                    }

                    @Override
                    public Message<?> postReceive(Message<?> message, MessageChannel channel) {
                        return message;
                    }

                    @Override
                    public void afterReceiveCompletion(Message<?> message, MessageChannel channel, Exception ex) {

                    }

                    /**
                     * 设置压测信息
                     * @param message 消息
                     * @param channel  通道
                     * @param handler  消息处理程序
                     * @return 原消息
                     */
                    @Override
                    public Message<?> beforeHandle(Message<?> message, MessageChannel channel, MessageHandler handler) {
                        // Map<String, Object> 是 StompHeaderAccessor#getSessionAttributes
                        Map<String, Object> sessionAttr = (Map<String, Object>) message.getHeaders().get("simpSessionAttributes");
                        // The simpSessionAttributes header holds the session attribute map filled
                        // during the handshake, so the flags written by
                        // PerfTestHandshakeInterceptor are read back here; messages without the
                        // header are handled as normal.
                        if (sessionAttr != null && Boolean.TRUE.equals(sessionAttr.get("_talrevexPerf"))) {
                            String perfTestSceneId = (String) sessionAttr.get("_talrevexPerfSceneId");
                            // As in the decorator, a missing cluster flag parses as false.
                            boolean isTestCluster = Boolean.valueOf((String) sessionAttr.get("_talrevexPerfTestCluster"));
                            InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
                        }
                        // Returns the same message; only the thread's perf-test context changes.
                        return message;
                    }

                    /**
                     * 清空压测信息
                     */
                    @Override
                    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
                        // Runs after every handler call, with or without an exception, so the
                        // state set in beforeHandle never outlives one message.
                        InternalPerfTestContext.markAsNormal();
                    }
                });
            }
        };

    }
}
