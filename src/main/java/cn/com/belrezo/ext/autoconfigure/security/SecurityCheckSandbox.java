/*
 * doCheck lets every policy wrap the request and response in list order, then runs the checks
 * against the fully wrapped pair and stops at the first refusal. doFilter, called after doCheck,
 * either writes that refusal or passes the wrapped pair down the chain.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the policies of one request: each policy may first wrap the request and response, then each
 * checks them. A refused request gets 403 with the policy's message and never reaches the chain.
 */
public class SecurityCheckSandbox {

    /**
     * Replaced by each policy's wrapper, so with policies A then B the chain receives B's wrapper
     * around A's wrapper around the original.
     */
    private HttpServletRequest request;

    private HttpServletResponse response;

    private final List<DefensivePolicy> policyList;

    /**
     * Null until a policy refuses. doFilter decides from this alone, so calling doFilter without
     * doCheck lets the request through.
     */
    private TalrevexSecurityException refused;

    public SecurityCheckSandbox(HttpServletRequest request, HttpServletResponse response, List<DefensivePolicy> policyList) {
        this.request = request;
        this.response = response;
        this.policyList = policyList;
    }

    public void doCheck() {
        for (DefensivePolicy policy : policyList) {
            request = policy.preprocessorRequest(request);
            response = policy.preprocessorResponse(response);
        }
        for (DefensivePolicy policy : policyList) {
            try {
                policy.doDefensive(request, response);
            } catch (TalrevexSecurityException e) {
                refused = e;
                return;
            }
        }
    }

    public void doFilter(FilterChain filterChain) throws IOException, ServletException {
        if (refused != null) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/plain;charset=UTF-8");
            response.getOutputStream().write(refused.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        filterChain.doFilter(request, response);
    }
}
