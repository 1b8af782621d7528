/*
 * Around advice for MergeRequest methods. When batching is enabled and the annotation names a
 * merge method, the call's arguments and target are wrapped in a request and queued. The caller
 * then blocks until the packer marks the request done, and gets back its result or its exception.
 * Disabled batching, a missing annotation, an empty method name or a rejected submit all make it
 * call the original method directly.
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

@Aspect()
public class ReqInterceptor {

    @Resource
    private BatchProperties properties;
    @Resource
    private ReqBucket reqBucket;

    @Around("@annotation(cn.com.belrezo.ext.autoconfigure.batch.MergeRequest)")
    public Object merge(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!properties.isEnable()) {
            return joinPoint.proceed();
        }
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        MergeRequest merge = AnnotationUtils.getAnnotation(signature.getMethod(), MergeRequest.class);
        if (merge == null) {
            return joinPoint.proceed();
        }
        if (StringUtils.isEmpty(merge.method())) {
            return joinPoint.proceed();
        }

        ReqContext req = new ReqContext(joinPoint.getArgs(), joinPoint.getTarget(), merge);
        try {
            Object ret = submitRequest(req);
            return ret;
        } catch (RejectedExecutionException e) {
            return joinPoint.proceed();
        }
    }

    private Object submitRequest(ReqContext req) throws Throwable {
        reqBucket.submit(req);
        if (req.getAnnotation().oneway()) {
            return null;
        }

        // Notification may happen before wait starts; the state is checked before each wait, so
        // a finished result is seen even then and early wakeups resume waiting until the deadline.
        synchronized (req) {
            long timeout = req.getAnnotation().timeout();
            long deadline = System.currentTimeMillis() + timeout;
            while (req.getState() != 2) {
                // A timeout of 0 passes 0 to wait, which blocks until notified with no deadline.
                // With a timeout of 200, a wakeup at 150 ms leaves 50 ms and waits again; at 200
                // ms the loop breaks.
                long left = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    break;
                }
                req.wait(left);
            }
        }
        // Reaching this point without state 2 means the deadline passed.
        if (req.getState() != 2) {
            throw new TimeoutException(req.getFullMethodName() + " " + req.getAnnotation().timeout() + "ms");
        }
        // When the batch failed, the result holds its exception, which is thrown to the caller.
        if (req.getResult() instanceof Throwable) {
            throw (Throwable) req.getResult();
        }
        return req.getResult();
    }
}
