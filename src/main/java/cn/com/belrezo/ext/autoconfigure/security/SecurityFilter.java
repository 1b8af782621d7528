/*
 * Runs the injected DefensivePolicy beans against each request before the request goes on.
 * initialize indexes the policies by media type and subtype. doFilter gathers the catch-all
 * policies plus those matching the request's Content-Type, runs the optional dev-env preprocessor,
 * and then gives the list to a SecurityCheckSandbox that checks the request and continues the
 * chain. The map is filled once after injection, then only read per request, and destroy empties
 * it.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

public class SecurityFilter implements Filter {

    /**
     * Keys hold only type and subtype, so a lookup ignores parameters such as charset;
     * ArrayListMultimap keeps insertion order and duplicates under each key.
     */
    private Multimap<SimpleMediaType, DefensivePolicy> defensivePolicyMap = ArrayListMultimap.create();

    @Autowired
    private List<DefensivePolicy> defensivePolicyList;

    @Autowired(required = false)
    private DevEnvSecurityPreprocessor devEnvSecurityPreprocessor;

    @Override
    public void init(FilterConfig filterConfig) {

    }


    @PostConstruct
    public void initialize() {
        for (DefensivePolicy policy : defensivePolicyList) {
            Set<MediaType> mediaTypes = policy.getMediaTypes();
            // A policy that lists ALL is stored under ALL alone, so it runs once per request even
            // if it also lists specific types.
            if (mediaTypes.contains(MediaType.ALL)) {
                defensivePolicyMap.put(new SimpleMediaType(MediaType.ALL), policy);
                continue;
            }
            for (MediaType mediaType : mediaTypes) {
                defensivePolicyMap.put(new SimpleMediaType(mediaType), policy);
            }
        }
    }


    @SuppressWarnings("Duplicates")
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        List<DefensivePolicy> policyList = Lists.newArrayList();
        // Catch-all policies come first, then type-specific ones, each group in injection order.
        policyList.addAll(defensivePolicyMap.get(new SimpleMediaType(MediaType.ALL)));

        String contentType = request.getHeader("Content-Type");
        if (StringUtils.isNotBlank(contentType)) {
            // Spring's parseMediaType throws InvalidMediaTypeException on a malformed header, and
            // that exception is not caught here. For example, "application/json;charset=UTF-8" is
            // looked up as application/json, and only policies stored under that exact pair match.
            MediaType mediaType = MediaType.parseMediaType(contentType);
            policyList.addAll(defensivePolicyMap.get(new SimpleMediaType(mediaType)));
        }

        // The preprocessor bean is optional and, when present, runs after policy selection but
        // before any policy check.
        if (devEnvSecurityPreprocessor != null) {
            devEnvSecurityPreprocessor.preprocessor(request, response);
        }

        SecurityCheckSandbox sandbox = new SecurityCheckSandbox(request, response, policyList);
        sandbox.doCheck();

        sandbox.doFilter(filterChain);
    }

    @Override
    public void destroy() {
        defensivePolicyMap.clear();
    }


    /**
     * Equality and hash use only type and subtype, which lets a parsed request type find the entry
     * stored from a policy's declared type.
     */
    class SimpleMediaType {
        private final String type;

        private final String subtype;

        SimpleMediaType(MediaType mediaType){
            this.type = mediaType.getType();
            this.subtype = mediaType.getSubtype();
        }

        @SuppressWarnings("Duplicates")
        @Override
        public boolean equals(Object o) {
            if (this == o){
                return true;
            }
            if (o == null || getClass() != o.getClass()){
                return false;
            }
            SimpleMediaType that = (SimpleMediaType) o;
            return Objects.equals(type, that.type) &&
                    Objects.equals(subtype, that.subtype);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, subtype);
        }
    }

}
