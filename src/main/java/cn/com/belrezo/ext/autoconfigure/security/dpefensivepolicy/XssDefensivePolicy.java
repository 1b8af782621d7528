/*
 * Wraps each incoming request of any media type in an XSS-filtering wrapper before it is handled.
 * The actual filtering happens in the wrapper, so doDefensive has nothing to check. Requests
 * marked as internal RPC calls are left unwrapped, but only when the marking header is present and
 * the caller is on the local network.
 */
package cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy;

import cn.com.belrezo.ext.autoconfigure.core.utils.HttpRequestUtils;
import cn.com.belrezo.ext.autoconfigure.security.DefensivePolicy;
import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.XssHttpServletRequestWrapper;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;

/**
 *过滤html标签
 */
public class XssDefensivePolicy implements DefensivePolicy {

    @Override
    public Set<MediaType> getMediaTypes() {
        return Sets.newHashSet(MediaType.ALL);
    }

    @Override
    public HttpServletRequest preprocessorRequest(final HttpServletRequest request) {
        if (isFeignRequest(request)) {
            return request;
        }
        return new XssHttpServletRequestWrapper(request);
    }

    @Override
    public void doDefensive(HttpServletRequest request, HttpServletResponse response) throws TalrevexSecurityException {
    }

    protected boolean isFeignRequest(final HttpServletRequest request) {
        // 不是feign请求
        if (!"true".equals(request.getHeader("X-Rpc"))) {
            return false;
        }
        // 不是内网ip,请求恶意拼接了X-Rpc
        if (!HttpRequestUtils.isLanRequest(request)) {
            return false;
        }
        return true;
    }
}
