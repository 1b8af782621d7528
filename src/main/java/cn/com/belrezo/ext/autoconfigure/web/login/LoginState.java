/*
 * Per-request holder pairing the servlet request and response with a login ticket and a typed
 * payload; only the payload can change after construction.
 */
package cn.com.belrezo.ext.autoconfigure.web.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginState<T> {
    /**
     * servlet请求
     */
    private final HttpServletRequest request;
    /**
     * servlet响应
     */
    private final HttpServletResponse response;
    /**
     * Session凭证
     */
    private final String loginTicket;
    /**
     * 登录负载
     */
    private T payload;

    /**
     * Protected, so only this package and subclasses can create states.
     */
    protected LoginState(HttpServletRequest request, HttpServletResponse response, String loginTicket) {
        this.request = request;
        this.response = response;
        this.loginTicket = loginTicket;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getLoginTicket() {
        return loginTicket;
    }

    /**
     * Stays null until set, and the interceptor treats a null payload as not logged in.
     */
    public void setPayload(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }

}
