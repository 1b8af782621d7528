package cn.com.belrezo.ext.autoconfigure.web.container;

import org.apache.catalina.Context;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;

/**
 * Parses and writes cookies the lenient (RFC 2109/Netscape) way, so cookie values that older
 * clients send, such as ones with spaces or commas, are not rejected.
 */
public class TalrevexTomcatContextCustomizer implements TomcatContextCustomizer {

    @Override
    public void customize(Context context) {
        // Replaces the cookie processor for this context only; every request and response cookie
        // goes through it.
        context.setCookieProcessor(new LegacyCookieProcessor());
    }
}
