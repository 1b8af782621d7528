/*
 * Contract for servlet-side handlers: support tests whether a handler applies to a request and
 * response, and doHandler processes them.
 */
package cn.com.belrezo.ext.autoconfigure.grouping.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServiceGroupHandler {

    boolean support(HttpServletRequest request, HttpServletResponse response);

    void doHandler(HttpServletRequest request, HttpServletResponse response);

}
