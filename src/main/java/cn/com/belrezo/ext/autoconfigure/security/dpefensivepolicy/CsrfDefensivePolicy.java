/*
 * Issues a random CSRF token cookie on login and checks it on later requests as a Spring MVC
 * interceptor. After a login success event the listener adds the cookie for the whole site. For a
 * first dispatch of a controller method that returns data, preHandle then compares the last token
 * cookie with the X-Csrf-Token header and checks the Referer against this server. No check runs
 * until the cookie exists, so requests before login are let through.
 */
package cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy;

import cn.com.talrevex.wolf.perf.timeprofile.RequestTool;
import cn.com.talrevex.wolf.utils.UUIDUtils;
import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;
import cn.com.belrezo.ext.autoconfigure.web.login.LoginSuccessEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.DispatcherType;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class CsrfDefensivePolicy extends HandlerInterceptorAdapter {

    private static final String CSRF_HEADER = "X-Csrf-Token";
    private static final String CSRF_COOKIE = "csrf_token";

    /**
     * Request attribute holding a Boolean; true makes preHandle skip every check.
     */
    public static final String CSRF_PASS_MARK = "CSRF_PASS_MARK";//不是所有应用都需要校验csrf,跳过这个校验,设置值为true

    @EventListener(LoginSuccessEvent.class)
    public void csrfCookieListening(LoginSuccessEvent event) {
        String csrfToken = UUIDUtils.createSecureUUID();
        Cookie cookie = new Cookie(CSRF_COOKIE, csrfToken);
        cookie.setPath("/");
        // The cookie lives as long as the login expiration from the event, which setMaxAge takes
        // in seconds.
        cookie.setMaxAge(event.getExpirationTime());
        event.getResponse().addCookie(cookie);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 不支持服务化
        if (!(handler instanceof HandlerMethod)) {
            // Only controller methods are checked; any other handler type passes.
            return true;
        }
        // 初始请求才校验
        if (DispatcherType.REQUEST != request.getDispatcherType()) {
            // Forward, include, error and async dispatches of a request are not checked again.
            return true;
        }
        Boolean pass_mark = Optional.ofNullable(request.getAttribute(CSRF_PASS_MARK))
                .map(mark -> (Boolean) mark)
                .orElse(false);
        if (pass_mark) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        String csrfTokenInCookie = getCookieValue(request);
        //校验X-Csrf-Token
        CsrfOff csrfOffAnno = handlerMethod.getMethodAnnotation(CsrfOff.class);
        // The check applies only when the handler returns data, the method has no CsrfOff, and a
        // token cookie was sent.
        if (isAjaxRequest(handlerMethod) && csrfOffAnno == null && !StringUtils.isBlank(csrfTokenInCookie)) {
            //Referer校验
            String referer = request.getHeader("referer");
            // A missing Referer is allowed; a present one must start with this server's own base
            // path.
            if (!StringUtils.isEmpty(referer)) {
                String serverPath = RequestTool.getServerPath(request);
                if (!referer.startsWith(serverPath)) {
                    throw new TalrevexSecurityException("invalid csrf token");
                }
            }
            String csrfTokenInHeader = request.getHeader(CSRF_HEADER);
            // Both tokens must match exactly; a missing header gives null and fails against the
            // non-blank cookie.
            if(!StringUtils.equals(csrfTokenInCookie,csrfTokenInHeader)){
                throw new TalrevexSecurityException("invalid csrf token");
            }
        }
        return true;
    }

    private boolean isAjaxRequest(HandlerMethod handlerMethod) {
        ResponseBody responseBodyAnno = handlerMethod.getMethodAnnotation(ResponseBody.class);
        RestController restAnno = handlerMethod.getBeanType().getAnnotation(RestController.class);
        // The handler counts as returning data when the method has ResponseBody, its class has
        // RestController, or it returns void.
        return responseBodyAnno != null
                || restAnno != null
                || handlerMethod.getMethod().getReturnType().equals(void.class);
    }


    private List<String> getCookieValues(HttpServletRequest request) {
        List<String> values = new ArrayList<>();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (CSRF_COOKIE.equals(c.getName())) {
                    String value = c.getValue();
                    values.add(value);
                }
            }
        }
        return values;
    }

    private String getCookieValue(HttpServletRequest request) {
        List<String> values = getCookieValues(request);
        if (values.isEmpty()) {
            return null;
        }
        // When several csrf_token cookies are sent, the last one in the request's order wins; none
        // gives null.
        return values.get(values.size() - 1);
    }

}
