/*
 * Carries a perf-test marker from the HTTP handshake of a SockJS WebSocket connection into each
 * STOMP message handled for that session. A bean post-processor adds a handshake interceptor that
 * copies the request's perf flag, scene id and cluster flag into the session attribute map. Spring
 * then exposes that map on every inbound message under the "simpSessionAttributes" header, where a
 * channel interceptor reads it and marks the handling thread as perf-test before the handler runs,
 * and back to normal after it. The configuration only loads when the perftest.properties resource
 * and the three named classes are present.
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
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.WebSocketHandlerMapping;
import org.springframework.web.socket.sockjs.support.SockJsHttpRequestHandler;
import org.springframework.web.socket.sockjs.transport.TransportHandlingSockJsService;

@Configuration
@ConditionalOnResource(resources = {"classpath:autoconfig/perftest.properties"})
@ConditionalOnClass(value = {TransmittableThreadLocal.class, WebSocketHandlerMapping.class,
        WebSocketMessageBrokerConfigurer.class})
public class WebSocketPerfTestConfiguration {
    static final Logger log = LoggerFactory.getLogger(WebSocketPerfTestConfiguration.class);

    /**
     * 给sockjs的握手过程加入拦截器，把压测标记写入websocket会话属性
     */
    @Bean
    public static SpecifiedBeanPostProcessor<WebSocketHandlerMapping> webSocketHandlerMappingSpecifiedBeanPostProcessor() {
        // The bean method is static so the post-processor can be created without first
        // instantiating this configuration class. The returned processor reports
        // WebSocketHandlerMapping as its bean type and does its work after initialization, once
        // the URL map is filled.
        return new SpecifiedBeanPostProcessor<WebSocketHandlerMapping>() {
            @Override
            public Class<WebSocketHandlerMapping> getBeanType() {
                return WebSocketHandlerMapping.class;
            }

            @Override
            public Object postProcessBeforeInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                // Each URL-mapped handler is inspected once. Only SockJS handlers get the
                // interceptor; other handlers are left unchanged and only logged, so plain
                // WebSocket endpoints never carry the perf marker.
                for (Object handler : bean.getUrlMap().values()) {
                    if (handler instanceof SockJsHttpRequestHandler) {
                        // The SockJS service is cast to TransportHandlingSockJsService to reach
                        // its mutable interceptor list. Inserting at index 0 places the perf
                        // interceptor ahead of any interceptors already registered.
                        SockJsHttpRequestHandler sockJsHandler = (SockJsHttpRequestHandler) handler;
                        ((TransportHandlingSockJsService) sockJsHandler.getSockJsService()).getHandshakeInterceptors().add(0, new HandshakeInterceptor() {
                            @Override
                            public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
                                // Only servlet requests expose the underlying servlet request that
                                // PerfTestUtils inspects; other request types pass through without
                                // perf attributes.
                                if (request instanceof ServletServerHttpRequest) {
                                    setPerfTestAttributes((ServletServerHttpRequest) request, attributes);
                                }
                                // Returning true lets the handshake continue whether or not the
                                // request is a perf test, so this interceptor never rejects a
                                // connection.
                                return true;
                            }

                            @Override
                            public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {

                            }
                        });
                    } else {
                        log.warn("暂时不支持对此websocket处理类：【{}】的压测, 请使用sockjs", handler.getClass().toString());
                    }
                }
                return bean;
            }

            // The attributes map becomes the WebSocket session's attributes. A perf request always
            // gets the flag, but it gets the scene id and cluster flag only when the scene id is
            // non-blank. The cluster flag is stored as the string "true" or "false" because the
            // reader parses it with Boolean.valueOf.
            final void setPerfTestAttributes(ServletServerHttpRequest request, Map<String, Object> attributes) {
                ServletServerHttpRequest req = (ServletServerHttpRequest) request;
                if (PerfTestUtils.isPerfTestRequest(req.getServletRequest())) {
                    attributes.put("_talrevexPerf", true);
                    String sceneId = PerfTestUtils.getPerfTestSceneId(req.getServletRequest());
                    boolean isTestCluster = PerfTestUtils.isPerfTestCluster(req.getServletRequest());
                    if (StringUtils.isNotBlank(sceneId)) {
                        attributes.put("_talrevexPerfSceneId", sceneId);
                        attributes.put("_talrevexPerfTestCluster", String.valueOf(isTestCluster));
                    }
                }
            }

            @Override
            public int getOrder() {
                return 0;
            }
        };
    }


    @Bean
    public WebSocketMessageBrokerConfigurer bootWebSocketMessageBrokerConfigurer() {
        return new WebSocketMessageBrokerConfigurer() {
            @Override
            public void registerStompEndpoints(StompEndpointRegistry registry) {
            }

            @Override
            public void configureClientInboundChannel(ChannelRegistration registration) {
                // Only beforeHandle and afterMessageHandled do real work; the other callbacks pass
                // messages through unchanged. As an ExecutorChannelInterceptor, these two run on
                // the thread that actually invokes the message handler, so the perf mark set there
                // is visible to the handler's code.
                registration.interceptors(new ExecutorChannelInterceptor() {
                    @Override
                    public Message<?> preSend(Message<?> message, MessageChannel channel) {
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

                    @Override
                    public Message<?> beforeHandle(Message<?> message, MessageChannel channel, MessageHandler handler) {
                        // The header holds the map filled during the handshake; a missing header
                        // or flag means normal traffic, and nothing is marked. For a session
                        // stored without a scene id, the id read here is null and
                        // Boolean.valueOf(null) yields false, so the thread is marked as perf-test
                        // with no scene and not on the test cluster.
                        Map<String, Object> sessionAttr = (Map<String, Object>) message.getHeaders().get("simpSessionAttributes");
                        if (sessionAttr != null && Boolean.TRUE.equals(sessionAttr.get("_talrevexPerf"))) {
                            String perfTestSceneId = (String) sessionAttr.get("_talrevexPerfSceneId");
                            boolean isTestCluster = Boolean.valueOf((String) sessionAttr.get("_talrevexPerfTestCluster"));
                            InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
                        }
                        return message;
                    }

                    @Override
                    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
                        // The mark is reset on every message, including after a handler exception,
                        // so a pooled thread does not carry the perf mark into the next message.
                        InternalPerfTestContext.markAsNormal();
                    }
                });
            }
        };
    }
}
