/*
 * Wraps HttpClient execute calls in a CAT transaction of type HttpClient, named after the target
 * host. Other methods, calls with no request or host argument, and calls made while CAT is
 * disabled go straight through. A thrown failure renames the transaction with a "(failed)" suffix
 * and is rethrown, and the transaction is completed on both paths.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.httpclient.HttpClientMethodInterceptor;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpUriRequest;

class CatHttpClientMethodInterceptor implements HttpClientMethodInterceptor{

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (!"execute".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        }
        Object[] args = invocation.getArguments();

        HttpUriRequest httpUriRequest = null;
        HttpHost httpHost = null;
        // The first HttpUriRequest or HttpHost among the arguments wins, so execute(HttpHost,
        // HttpRequest) takes its host from the HttpHost.
        for (Object arg : args) {
            if (arg instanceof HttpUriRequest) {
                httpUriRequest = (HttpUriRequest) arg;
                break;
            }
            if (arg instanceof HttpHost) {
                httpHost = (HttpHost) arg;
                break;
            }
        }

        String host;
        if (httpUriRequest != null) {
            host = httpUriRequest.getURI().getHost();
        } else if (httpHost != null) {
            host = httpHost.getHostName();
        } else {
            return invocation.proceed();
        }

        if (!CatUtils.isCatEnabled()) {
            return invocation.proceed();
        }

        Transaction transaction = Cat.newTransaction("HttpClient", host);
        try {
            return invocation.proceed();
        } catch (Throwable e) {
            ((DefaultTransaction) transaction).setName(host + "(failed)");
            throw e;
        } finally {
            // Because this runs in finally, failed calls also get SUCCESS status; a failure shows
            // only in the renamed transaction.
            transaction.setStatus(Message.SUCCESS);
            transaction.complete();
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
