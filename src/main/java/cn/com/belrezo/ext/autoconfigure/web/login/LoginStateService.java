package cn.com.belrezo.ext.autoconfigure.web.login;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the current request's login state in a thread local. The ticket is read from the
 * "login_ticket" cookie and its payload is looked up through the application's LoginStateManager.
 */
public class LoginStateService {

    public static final String LOGIN_TICKET_COOKIE = "login_ticket";

    /**
     * One state per request thread. It must be removed after each request, or a pooled thread
     * carries the previous request's state into the next one.
     */
    private static final ThreadLocal<LoginState<Object>> CURRENT = new ThreadLocal<>();

    @Autowired
    private LoginStateManager<Object> loginStateManager;

    public void setRequestInThreadLocal(HttpServletRequest request, HttpServletResponse response) {
        // Only the ticket is read here; the payload stays null until initSession runs.
        CURRENT.set(new LoginState<>(request, response, getLoginTicket(request)));
    }

    public void removeRequestInThreadLocal() {
        CURRENT.remove();
    }

    /**
     * Loads the payload of the current ticket, if any.
     */
    public void initSession() {
        LoginState<Object> state = CURRENT.get();
        if (state != null && state.getLoginTicket() != null) {
            // The payload is replaced with whatever the manager returns, and the interceptor
            // treats null as not logged in.
            state.setPayload(loginStateManager.getSessionByTicket(state.getLoginTicket()));
        }
    }

    public LoginState<Object> getCurrentLoginState() {
        return CURRENT.get();
    }

    private static String getLoginTicket(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // If the cookie is sent more than once, the first one wins.
            if (LOGIN_TICKET_COOKIE.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
