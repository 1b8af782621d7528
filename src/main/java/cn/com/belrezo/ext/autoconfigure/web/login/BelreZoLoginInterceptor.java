/*
 * Spring MVC interceptor that lets a request through only when the login state service reports a
 * login payload. preHandle registers the request and response with that service, passes excluded
 * URIs and IgnoreLoginCheck handler methods, and otherwise initialises the session and checks the
 * current state. afterCompletion clears what preHandle registered. Rejected requests get a JSON
 * notLogin body or a redirect to the login page.
 */
package cn.com.belrezo.ext.autoconfigure.web.login;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.net.URLEncoder;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class BelreZoLoginInterceptor extends HandlerInterceptorAdapter {

    /**
     * Static, so all interceptor instances share one set, and addExcludePaths on any instance
     * widens it for all of them.
     */
    private static final Set<String> EXCLUDE_PATHS = Sets.newHashSet();

    @Autowired
    private LoginStateService loginStateService;

    @Autowired
    private BelreZoLoginProperties belreZoLoginProperties;

    static {
        EXCLUDE_PATHS.add("/favicon.ico");
        EXCLUDE_PATHS.add("/monitor/check");
        EXCLUDE_PATHS.add("/swagger-ui.html");
        EXCLUDE_PATHS.add("/swagger-resources");
        EXCLUDE_PATHS.add("/swagger-resources/configuration/ui");
        EXCLUDE_PATHS.add("/v2/api-docs");
        EXCLUDE_PATHS.add("/error");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Runs before the exclusion check, so every request, excluded or not, is registered and
        // later cleared in afterCompletion.
        loginStateService.setRequestInThreadLocal(request, response);
        String url = request.getRequestURI();
        // Exact string match on the full URI, so sub-paths such as /v2/api-docs/x are not
        // excluded, and neither is /app/error under a context path of /app.
        if (EXCLUDE_PATHS.contains(url)) {
            return true;
        }
        // Non-controller handlers, such as static resources, have no HandlerMethod and still need a
        // login.
        HandlerMethod handlerMethod = handler instanceof HandlerMethod ? (HandlerMethod) handler : null;
        IgnoreLoginCheck ignoreLoginCheck = handlerMethod == null ? null
                : handlerMethod.getMethodAnnotation(IgnoreLoginCheck.class);
        if (ignoreLoginCheck != null) {
            return true;
        }
        // The session is initialised before the state is read; a null state or a null payload
        // counts as not logged in.
        loginStateService.initSession();
        LoginState loginState = loginStateService.getCurrentLoginState();
        if (loginState != null && loginState.getPayload() != null) {
            return true;
        }
        // Returning false stops the chain; the response has already been written or redirected.
        returnNotLogin(request, response, handlerMethod);
        return false;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        loginStateService.removeRequestInThreadLocal();
    }

    /**
     * Counts as a data endpoint when the method has ResponseBody, its class has RestController, or
     * it returns void.
     */
    private boolean isAjaxRequest(HandlerMethod handlerMethod) {
        ResponseBody responseBodyAnno = handlerMethod.getMethodAnnotation(ResponseBody.class);
        RestController restAnno = handlerMethod.getBeanType().getAnnotation(RestController.class);
        return responseBodyAnno != null || restAnno != null
                || handlerMethod.getMethod().getReturnType().equals(void.class);
    }

    private String getLoginRedirectUrl(HttpServletRequest request) {
        return belreZoLoginProperties.getLoginPagePath() + "?redirect=" + getCurrentRedirect(request);
    }

    /**
     * The JSON branch sets no status code. Handlers that are not HandlerMethods always get the
     * redirect. Any write or redirect failure is rethrown unchecked.
     */
    private void returnNotLogin(HttpServletRequest request, HttpServletResponse response, HandlerMethod handler) {
        try {
            if (handler != null && isAjaxRequest(handler)) {
                response.setHeader("Content-Type", "application/json;charset=UTF-8");
                JSONObject model = new JSONObject();
                model.put("success", false);
                model.put("notLogin", true);
                model.put("message", "登录失效，请刷新页面");
                response.getWriter().write(model.toJSONString());
            } else {
                response.sendRedirect(getLoginRedirectUrl(request));
            }
        } catch (Exception e) {
            throw new LoginRunTimeException(e);
        }
    }

    /**
     * Path plus query is URL-encoded as one parameter value: /orders/list with page=2 becomes
     * %2Forders%2Flist%3Fpage%3D2, and a blank path becomes /.
     */
    private String getCurrentRedirect(HttpServletRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        String urlPath = request.getRequestURI();
        if (StringUtils.isBlank(urlPath)) {
            stringBuilder.append("/");
        } else {
            stringBuilder.append(urlPath);
        }
        String queryString = request.getQueryString();
        if (StringUtils.isNotBlank(queryString)) {
            stringBuilder.append("?").append(queryString);
        }
        try {
            return URLEncoder.encode(stringBuilder.toString(), "utf-8");
        } catch (Exception e) {
            throw new LoginRunTimeException(e);
        }
    }

    public void addExcludePaths(Set<String> excludePaths) {
        EXCLUDE_PATHS.addAll(excludePaths);
    }
}
