/*
 * Carries the perf-test mark across WebSocket/STOMP sessions, where the servlet filter sees only
 * the opening handshake. After WebSocketHandlerMapping initializes, a handshake interceptor is
 * placed at the front of each SockJS endpoint's interceptor list. It stores the "_talrevexPerf"
 * marker in the session attributes when the handshake request is a perf-test request. An
 * inbound-channel interceptor then reads those attributes for each message and sets the thread's
 * perf-test flag around handler execution. The marker therefore has to be written during the
 * handshake before any message can be tagged, and only endpoints served by
 * SockJsHttpRequestHandler get the handshake hook.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Map;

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
import org.springframework.web.socket.config.annotation.AbstractWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.WebSocketHandlerMapping;
import org.springframework.web.socket.sockjs.support.SockJsHttpRequestHandler;
import org.springframework.web.socket.sockjs.transport.TransportHandlingSockJsService;

@Configuration
@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
@ConditionalOnClass({ TransmittableThreadLocal.class, WebSocketHandlerMapping.class, AbstractWebSocketMessageBrokerConfigurer.class })
public class WebSocketPerfTestConfiguration {

    // Static so the post-processor can be built before the handler mapping it changes; it edits
    // the mapping's handlers in place and returns the same bean.
    @Bean
    public static SpecifiedBeanPostProcessor<WebSocketHandlerMapping> webSocketHandlerMappingSpecifiedBeanPostProcessor() {

        return new SpecifiedBeanPostProcessor<WebSocketHandlerMapping>() {
            @Override
            public Class<WebSocketHandlerMapping> getBeanType() {
                return WebSocketHandlerMapping.class;
            }

            @SuppressWarnings("rawtypes")
            @Override
            public Object postProcessBeforeInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                return bean;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object postProcessAfterInitialization(WebSocketHandlerMapping bean, String beanName) throws BeansException {
                // Only values in the URL map that are SockJsHttpRequestHandler are handled, and their
                // service is cast to TransportHandlingSockJsService. Values of another handler
                // type are skipped.
                for (Object h : bean.getUrlMap().values()) {
                    if (!(h instanceof SockJsHttpRequestHandler)) {
                        continue;
                    }
                    SockJsHttpRequestHandler rh = (SockJsHttpRequestHandler) h;
                    ((TransportHandlingSockJsService) rh.getSockJsService()).getHandshakeInterceptors().add(0, new HandshakeInterceptor() {
                        @Override
                        public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
                                                       Map<String, Object> attributes) throws Exception {
                            // Only servlet-backed requests can be checked; any other request type
                            // completes its handshake without the marker.
                            if (request instanceof ServletServerHttpRequest) {
                                ServletServerHttpRequest req = (ServletServerHttpRequest) request;
                                if (PerfTestUtils.isPerfTestRequest(req.getServletRequest())) {
                                    attributes.put("_talrevexPerf", true);
                                }
                            }
                            // Always returns true, so this interceptor never rejects a handshake;
                            // its only job is to write the marker.
                            return true;
                        }

                        @Override
                        public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {}
                    });
                }
                return bean;
            }

            @Override
            public int getOrder() {
                // Order 0 for this processor, unlike the -2 used by the data source and Mongo
                // processors.
                return 0;
            }
        };
    }

    @Bean
    public AbstractWebSocketMessageBrokerConfigurer bootWebSocketMessageBrokerConfigurer() {
        // Registers no STOMP endpoints of its own; its only contribution is the inbound channel
        // interceptor below.
        return new AbstractWebSocketMessageBrokerConfigurer() {
            @Override
            public void registerStompEndpoints(StompEndpointRegistry registry) {
            }
            @Override
            public void configureClientInboundChannel(ChannelRegistration registration) {
                //处理handler时，根据会话属性设置压测模式
                registration.interceptors(new ExecutorChannelInterceptor() {
                    // Every send and receive callback passes the message through unchanged; only
                    // beforeHandle and afterMessageHandled do any work.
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
                        // "simpSessionAttributes" holds the session attributes filled in during
                        // the handshake, so the "_talrevexPerf" marker set there is read back here
                        // for each inbound message.
                        Map<String, Object> sessionAttr = (Map<String, Object>) message.getHeaders().get("simpSessionAttributes");
                        // The flag is only ever set here, never cleared, so a message without the
                        // marker relies on afterMessageHandled having cleared the thread after the
                        // previous message.
                        if (sessionAttr != null && Boolean.TRUE.equals(sessionAttr.get("_talrevexPerf"))) {
                            PerfTestContext._setPerfTestMode(true);
                        }
                        return message;
                    }
                    @Override
                    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
                        // Runs after every handled message whatever its marker, and whether or not
                        // the handler threw (any exception arrives in ex), so the handling thread
                        // does not carry the flag into its next message.
                        PerfTestContext._setPerfTestMode(false);
                    }
                });
            }
        };
    }

}
