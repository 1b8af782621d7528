package cn.com.belrezo.ext.autoconfigure.cloud.zipkin;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 调试模式下向下游（如 Sleuth 的 TracingFilter）给出请求头 X-B3-Flags: 1，使本次请求以调试模式被采样
 */
public class ZipkinRequest extends HttpServletRequestWrapper {

    private static final String FLAGS_HEADER = "X-B3-Flags";

    /**
     * When false, every header passes through unchanged.
     */
    private boolean debugMode;

    public ZipkinRequest(HttpServletRequest request) {
        super(request);
    }

    public void setDebugMode(Boolean debugMode) {
        // null counts as false.
        this.debugMode = Boolean.TRUE.equals(debugMode);
    }

    @Override
    public String getHeader(String name) {
        // Header names match case-insensitively. In debug mode this replaces any client value,
        // such as "0".
        if (debugMode && FLAGS_HEADER.equalsIgnoreCase(name)) {
            return "1";
        }
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        if (debugMode && FLAGS_HEADER.equalsIgnoreCase(name)) {
            return Collections.enumeration(Collections.singletonList("1"));
        }
        return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        if (!debugMode) {
            return super.getHeaderNames();
        }
        // The LinkedHashSet keeps the original order and does not list the name twice when the
        // client sent it with the same spelling.
        Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
        names.add(FLAGS_HEADER);
        return Collections.enumeration(names);
    }
}
