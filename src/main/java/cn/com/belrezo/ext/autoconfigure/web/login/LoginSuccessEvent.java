package cn.com.belrezo.ext.autoconfigure.web.login;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a user has logged in; carries the response the login answers with and the login's
 * lifetime in seconds.
 */
public class LoginSuccessEvent extends ApplicationEvent {

    /**
     * Transient because ApplicationEvent is Serializable and the servlet response is not; a
     * deserialized event has a null response.
     */
    private final transient HttpServletResponse response;

    private final int expirationTime;

    public LoginSuccessEvent(Object source, HttpServletResponse response, int expirationTime) {
        super(source);
        this.response = response;
        this.expirationTime = expirationTime;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public int getExpirationTime() {
        return expirationTime;
    }
}
