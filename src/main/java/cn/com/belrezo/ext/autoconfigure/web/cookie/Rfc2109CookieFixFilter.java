package cn.com.belrezo.ext.autoconfigure.web.cookie;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Tomcat's RFC 6265 cookie processor refuses a cookie whose domain starts with a dot, as RFC 2109
 * cookies are written (".example.com"). The leading dot means nothing under RFC 6265, so it is
 * dropped before the cookie is added.
 */
public class Rfc2109CookieFixFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The wrapper covers only code after this filter; cookies added by filters ordered earlier
        // go out unchanged.
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public void addCookie(Cookie cookie) {
                String domain = cookie.getDomain();
                // Only one leading dot is dropped: ".example.com" becomes "example.com". A null
                // domain is left as it is.
                if (domain != null && domain.startsWith(".")) {
                    cookie.setDomain(domain.substring(1));
                }
                super.addCookie(cookie);
            }
        });
    }
}
