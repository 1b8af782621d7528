package cn.com.belrezo.ext.autoconfigure.core.utils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

/**
 * webflux请求的来源地址及响应的写出。
 */
public final class ReactiveHttpRequestUtils {

    private ReactiveHttpRequestUtils() {
    }

    /**
     * 客户端ip：依次取 X-Forwarded-For 的第一个地址、X-Real-IP、连接的远端地址。
     */
    public static String getIpAddr(ServerHttpRequest request) {
        String ip = HttpRequestUtils.firstIp(request.getHeaders().getFirst("X-Forwarded-For"));
        if (ip == null) {
            ip = HttpRequestUtils.firstIp(request.getHeaders().getFirst("X-Real-IP"));
        }
        if (ip != null) {
            return ip;
        }
        InetSocketAddress remote = request.getRemoteAddress();
        if (remote == null) {
            return null;
        }
        return remote.getAddress() != null ? remote.getAddress().getHostAddress() : remote.getHostString();
    }

    /**
     * 以UTF-8写出文本作为响应体。
     */
    public static Mono<Void> write(ServerHttpResponse response, String body) {
        DataBuffer buffer = response.bufferFactory().wrap(body.getBytes(StandardCharsets.UTF_8));
        return response.writeWith(Mono.just(buffer));
    }
}
