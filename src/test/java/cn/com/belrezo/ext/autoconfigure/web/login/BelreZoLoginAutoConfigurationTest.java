/*
 * Starts a MockMvc slice with BelreZoLoginAutoConfiguration, a login page at /sign-in, and a
 * LoginStateManager that knows only the ticket t1. A request with a known login_ticket cookie
 * reaches its handler. With an unknown ticket, a @ResponseBody handler answers with a JSON body
 * whose notLogin is true. A view handler or a static resource instead redirects to the login page
 * with the original URL in redirect, and @IgnoreLoginCheck lets a request through with no cookie
 * at all.
 */
package cn.com.belrezo.ext.autoconfigure.web.login;

import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

@WebMvcTest(properties = "talrevex.login.login-page-path=/sign-in")
@ContextConfiguration(classes = BelreZoLoginAutoConfigurationTest.App.class)
@ImportAutoConfiguration(BelreZoLoginAutoConfiguration.class)
class BelreZoLoginAutoConfigurationTest {

    @Controller
    static class App {
        @Bean
        LoginStateManager<Object> loginStateManager() {
            return new LoginStateManager<Object>() {
                @Override
                public void saveSession(String loginTicket, Object payload) {
                }

                @Override
                public Object getSessionByTicket(String loginTicket) {
                    // Only t1 maps to a session, alice; any other ticket, or a null one, gives
                    // null, which the check treats as not logged in.
                    return Collections.singletonMap("t1", "alice").get(loginTicket);
                }

                @Override
                public void removeSession(String loginTicket) {
                }
            };
        }

        @ResponseBody
        @GetMapping("/api")
        String api() {
            return "data";
        }

        @GetMapping("/page")
        String page() {
            return "page";
        }

        @IgnoreLoginCheck
        @ResponseBody
        @GetMapping("/open")
        String open() {
            return "open";
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void requestsNeedAKnownTicketUnlessTheHandlerIgnoresTheCheck() throws Exception {
        mvc.perform(get("/api").cookie(new Cookie("login_ticket", "t1"))).andExpect(content().string("data"));
        mvc.perform(get("/api").cookie(new Cookie("login_ticket", "unknown"))).andExpect(jsonPath("$.notLogin").value(true));
        // With no cookie, the view handler redirects, and redirect carries the path and query
        // URL-encoded, so /page?a=1 becomes %2Fpage%3Fa%3D1.
        mvc.perform(get("/page").queryParam("a", "1")).andExpect(redirectedUrl("/sign-in?redirect=%2Fpage%3Fa%3D1"));
        // No cookie is sent, yet open returns its body because the handler carries
        // @IgnoreLoginCheck.
        mvc.perform(get("/open")).andExpect(content().string("open"));
    }

    @Test
    void requestsToNonControllerHandlersAreRedirectedToTheLoginPage() throws Exception {
        // /style.css has no controller method, so it falls to the static-resource handler; the
        // check still applies and redirects there with the path encoded.
        mvc.perform(get("/style.css")).andExpect(redirectedUrl("/sign-in?redirect=%2Fstyle.css"));
    }
}
