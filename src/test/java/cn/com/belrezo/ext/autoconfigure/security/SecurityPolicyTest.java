/*
 * Boots a Spring MVC test slice with a stub controller, the security-policy auto-configuration,
 * multipart support and the actuator health endpoint. It then sends requests through MockMvc to
 * check four policies: HTML escaping of request parameters, filtering uploads by file suffix,
 * limiting actuator access to internal addresses, and a CSRF token. The CSRF token is issued as a
 * cookie at login and must be echoed back in a header. Login is simulated by publishing the event
 * directly, so no login endpoint is involved.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;
import cn.com.belrezo.ext.autoconfigure.web.login.LoginSuccessEvent;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.endpoint.EndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.health.HealthContributorAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.health.HealthEndpointAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.server.ManagementContextAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.servlet.ServletManagementContextAutoConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Each property feeds one test. Exposing health lets the first actuator request get 200, the HTML
 * suffix lets page.html through, and enabling CSRF is what makes the forged header fail.
 */
@WebMvcTest(controllers = SecurityPolicyTest.App.class, properties = {
        "management.endpoints.web.exposure.include=health", "talrevex.security.upload.whiteSuffixs=HTML",
        "talrevex.security.csrf.enable=true"})
@ImportAutoConfiguration({SecurityPolicyAutoConfiguration.class, MultipartAutoConfiguration.class, EndpointAutoConfiguration.class,
        WebEndpointAutoConfiguration.class, HealthContributorAutoConfiguration.class, HealthEndpointAutoConfiguration.class,
        ManagementContextAutoConfiguration.class, ServletManagementContextAutoConfiguration.class})
@ContextConfiguration(classes = SecurityPolicyTest.App.class)
class SecurityPolicyTest {

    // Both handlers hand their input back unchanged. Any escaping seen in the body therefore
    // happened before the controller read the parameter, and an accepted upload shows its
    // filename.
    @RestController
    static class App {
        @GetMapping("/echo")
        String echo(@RequestParam String q) {
            return q;
        }

        @PostMapping("/upload")
        String upload(@RequestParam MultipartFile file) {
            return file.getOriginalFilename();
        }
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ApplicationEventPublisher publisher;

    @Test
    void xssPolicyEscapesMarkupInParameters() throws Exception {
        // The tags come back as entities, so the policy rewrote the parameter value itself and not
        // the response.
        mvc.perform(get("/echo").param("q", "<script>x</script>"))
                .andExpect(status().isOk()).andExpect(content().string("&lt;script&gt;x&lt;/script&gt;"));
    }

    @Test
    void uploadPolicyRefusesSuffixOutsideWhiteList() throws Exception {
        mvc.perform(multipart("/upload").part(new MockPart("file", "run.sh", "x".getBytes())))
                .andExpect(status().isForbidden());
        // The upper-case suffix is accepted, so suffix matching ignores case.
        mvc.perform(multipart("/upload").part(new MockPart("file", "photo.PNG", "x".getBytes())))
                .andExpect(status().isOk()).andExpect(content().string("photo.PNG"));
        // configured suffixes are added to the built-in ones, ignoring case
        mvc.perform(multipart("/upload").part(new MockPart("file", "page.html", "x".getBytes())))
                .andExpect(status().isOk());
        // Two parts share the name "file", one allowed and one not. The whole request is refused,
        // so every part is checked, not just the one bound to the parameter.
        mvc.perform(multipart("/upload").part(new MockPart("file", "photo.png", "x".getBytes()),
                new MockPart("file", "run.sh", "x".getBytes()))).andExpect(status().isForbidden());
    }

    @Test
    void actuatorOnlyAnswersTheInternalNetwork() throws Exception {
        mvc.perform(get("/actuator/health")).andExpect(status().isOk());
        // A public address anywhere in the forwarded chain, first here and last in the next
        // request, is enough to refuse.
        mvc.perform(get("/actuator/health").header("X-Forwarded-For", "203.0.113.7, 10.0.0.1"))
                .andExpect(status().isForbidden());
        mvc.perform(get("/actuator/health").header("X-Forwarded-For", "10.0.0.1, 203.0.113.7"))
                .andExpect(status().isForbidden());
        // The header alone looks internal, but the socket peer is public, so the remote address is
        // checked as well as the header.
        mvc.perform(get("/actuator/health").header("X-Forwarded-For", "10.0.0.1").with(request -> {
            request.setRemoteAddr("203.0.113.7");
            return request;
        })).andExpect(status().isForbidden());
    }

    @Test
    void csrfTokenCookieIsSetAtLoginAndMustComeBackInTheHeader() throws Exception {
        MockHttpServletResponse loginResponse = new MockHttpServletResponse();
        // The event carries the response to write into and a max age of 600, which the cookie is
        // expected to keep.
        publisher.publishEvent(new LoginSuccessEvent(this, loginResponse, 600));
        Cookie token = loginResponse.getCookie("csrf_token");
        assertThat(token).isNotNull();
        assertThat(token.getMaxAge()).isEqualTo(600);

        mvc.perform(get("/echo").param("q", "a").cookie(token).header("X-Csrf-Token", token.getValue()))
                .andExpect(status().isOk());
        // A mismatched header is thrown out of perform rather than turned into an error status.
        // Its root cause is the policy's own exception type.
        assertThatThrownBy(() -> mvc.perform(get("/echo").param("q", "a").cookie(token).header("X-Csrf-Token", "forged")))
                .hasRootCauseInstanceOf(TalrevexSecurityException.class);
    }
}
