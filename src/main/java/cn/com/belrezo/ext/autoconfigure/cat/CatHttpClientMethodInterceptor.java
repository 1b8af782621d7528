/*
 * Times HttpClient execute calls as Cat transactions of type "HttpClient", named after the target
 * host. A call proceeds without recording when the method is not execute, when no argument is an
 * HttpUriRequest or HttpHost, or when Cat is disabled.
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

class CatHttpClientMethodInterceptor implements HttpClientMethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (!"execute".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        }
        Object[] args = invocation.getArguments();
        HttpUriRequest httpUriRequest = null;
        HttpHost httpHost = null;
        // Stops at the first argument of either type, so whichever comes first in the argument
        // list decides where the host is read from; the other variable stays null.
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

        // Opened before proceed so the duration covers the whole call.
        Transaction transaction = Cat.newTransaction("HttpClient", host);
        try {
            return invocation.proceed();
        } catch (Throwable e) {
            ((DefaultTransaction) transaction).setName(host + "(failed)");
            throw e;
        } finally {
            // Runs on both the normal and the throwing path, so each opened transaction is
            // completed.
            transaction.setStatus(Message.SUCCESS);
            transaction.complete();
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }

}
