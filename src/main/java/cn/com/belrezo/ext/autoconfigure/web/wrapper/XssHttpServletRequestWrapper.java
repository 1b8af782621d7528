package cn.com.belrezo.ext.autoconfigure.web.wrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.web.util.HtmlUtils;

/**
 * Request whose parameters come back HTML-escaped, so markup sent by a client is shown
 * as text and never run.
 */
public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {

    public XssHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getParameter(String name) {
        return escape(super.getParameter(name));
    }

    @Override
    public String[] getParameterValues(String name) {
        return escape(super.getParameterValues(name));
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new map of escaped copies is built on each call; the wrapped request's values are left
        // unchanged and parameter order is kept.
        Map<String, String[]> map = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
            map.put(entry.getKey(), escape(entry.getValue()));
        }
        return map;
    }

    private static String[] escape(String[] values) {
        if (values == null) {
            return null;
        }
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = escape(values[i]);
        }
        return escaped;
    }

    private static String escape(String value) {
        // Example: "<b>" becomes "&lt;b&gt;". Only parameters are escaped here; headers and the
        // body are not.
        return value == null ? null : HtmlUtils.htmlEscape(value);
    }
}
