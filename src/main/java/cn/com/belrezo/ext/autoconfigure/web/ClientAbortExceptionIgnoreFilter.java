package cn.com.belrezo.ext.autoconfigure.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swallows a ClientAbortException (the client closed the connection before the response was
 * written), also when it is the cause of another exception, so it is not reported as a server
 * error; any other exception propagates.
 */
public class ClientAbortExceptionIgnoreFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ClientAbortExceptionIgnoreFilter.class);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } catch (IOException | ServletException | RuntimeException e) {
            // Walks the whole cause chain, so an abort wrapped in another exception is also
            // swallowed; the loop ends at the first null cause.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ClientAbortException) {
                    log.debug("client aborted: {}", t.getMessage());
                    // Ends the request without rethrowing; the response stays as the chain left
                    // it.
                    return;
                }
            }
            // No abort anywhere in the chain: the original exception is rethrown unchanged.
            throw e;
        }
    }
}
