package cn.com.belrezo.ext.autoconfigure.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Optional bean supplied by the application for development environments; SecurityFilter calls it
 * before any policy runs.
 */
public interface DevEnvSecurityPreprocessor {

    /**
     * It returns nothing, so it can only act through the given request and response objects.
     */
    void preprocessor(HttpServletRequest request, HttpServletResponse response);
}
