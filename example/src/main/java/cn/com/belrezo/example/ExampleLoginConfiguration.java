/*
 * Applies only when example.login.enabled is "true", and then supplies an in-memory
 * LoginStateManager and a login page that uses it. The page creates a random ticket, stores the
 * user name under it, sets it as the login_ticket cookie and publishes a LoginSuccessEvent
 * carrying the response. Sessions live only in a map held by the manager, so they are lost on
 * restart and not shared between instances.
 */
package cn.com.belrezo.example;

import cn.com.belrezo.ext.autoconfigure.web.login.IgnoreLoginCheck;
import cn.com.belrezo.ext.autoconfigure.web.login.LoginStateManager;
import cn.com.belrezo.ext.autoconfigure.web.login.LoginSuccessEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's side of the login check (on with example.login.enabled=true): its session store and
 * its login page, which sets the login_ticket cookie and announces the login.
 */
@Configuration
@ConditionalOnProperty(name = "example.login.enabled", havingValue = "true")
public class ExampleLoginConfiguration {

    @Bean
    public LoginStateManager<Object> exampleLoginStateManager() {
        // ConcurrentHashMap lets concurrent requests use the store. It rejects null keys and
        // values, so a null ticket or payload throws NullPointerException.
        Map<String, Object> sessions = new ConcurrentHashMap<>();
        return new LoginStateManager<Object>() {
            @Override
            public void saveSession(String loginTicket, Object payload) {
                sessions.put(loginTicket, payload);
            }

            @Override
            public Object getSessionByTicket(String loginTicket) {
                // An unknown ticket yields null, and removing one does nothing.
                return sessions.get(loginTicket);
            }

            @Override
            public void removeSession(String loginTicket) {
                sessions.remove(loginTicket);
            }
        };
    }

    /**
     * Component scanning can find this nested controller on its own, so the condition is repeated
     * to keep it off together with the configuration.
     */
    @RestController
    @ConditionalOnProperty(name = "example.login.enabled", havingValue = "true")
    static class LoginController {

        private final LoginStateManager<Object> loginStateManager;
        private final ApplicationEventPublisher publisher;

        LoginController(LoginStateManager<Object> loginStateManager, ApplicationEventPublisher publisher) {
            this.loginStateManager = loginStateManager;
            this.publisher = publisher;
        }

        @IgnoreLoginCheck
        @GetMapping("/login")
        public String login(@RequestParam String user, HttpServletResponse response) {
            String ticket = UUID.randomUUID().toString();
            // The session is saved before the cookie is set and the event is published, so
            // anything reacting to the event can already find it by ticket. Every login creates a
            // new ticket, and earlier tickets for the same user stay in the map.
            loginStateManager.saveSession(ticket, user);
            response.addCookie(new Cookie("login_ticket", ticket));
            publisher.publishEvent(new LoginSuccessEvent(this, response, 600));
            return "logged in " + user;
        }
    }
}
