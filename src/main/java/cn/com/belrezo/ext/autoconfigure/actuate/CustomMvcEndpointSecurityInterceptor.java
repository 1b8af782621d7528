package cn.com.belrezo.ext.autoconfigure.actuate;

import cn.com.belrezo.ext.autoconfigure.core.utils.HttpRequestUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.net.InetAddresses;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Lets actuator endpoints answer only requests from the internal network: the peer address and,
 * when the request came through proxies, every address of X-Forwarded-For must be loopback or
 * private. Other requests get 403.
 */
public class CustomMvcEndpointSecurityInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        // Returning false stops the handler from running; canContinue has already written the 403
        // body.
        return canContinue(request, response);
    }

    /**
     * Writes the 403 answer itself and returns false when the request is refused.
     */
    public static boolean canContinue(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (HttpRequestUtils.isLanRequest(request) && isLanForwardedFor(request.getHeader("X-Forwarded-For"))) {
            return true;
        }
        // Status and content type are set before the body, because writing output can commit the
        // response.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("text/plain;charset=UTF-8");
        response.getOutputStream().write("actuator endpoints are only open to the internal network".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static boolean isLanForwardedFor(String forwardedFor) {
        for (String entry : StringUtils.split(StringUtils.defaultString(forwardedFor), ',')) {
            String first = StringUtils.trimToEmpty(entry);
            if (first.isEmpty()) {
                continue;
            }
            // Host names and malformed entries are refused; isInetAddress parses literals only and
            // never resolves names.
            if (!InetAddresses.isInetAddress(first)) {
                return false;
            }
            InetAddress address = InetAddresses.forString(first);
            // Loopback, 10/8, 172.16/12, 192.168/16 and link-local addresses pass; any other
            // address refuses the whole request.
            if (!(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress())) {
                return false;
            }
        }
        return true;
    }
}
