/*
 * Around advice on every JestClient method that reports calls to Cat under the type "Jest".
 * execute runs inside CatUtils.executeInCatTransaction, with the method name as the transaction
 * name. executeAsync has its result handler wrapped, so the timing is recorded when the handler
 * fires. Other methods, and every method while Cat is disabled, just proceed.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.internal.DefaultTransaction;

import io.searchbox.client.JestResultHandler;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class CatJestElasticSearchPlugin {

    /**
     * Transaction type shared by the sync path and the async handler.
     */
    private static final String space = "Jest";

    @Around("execution(* io.searchbox.client.JestClient.*(..))")
    public Object jestJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        if (!CatUtils.isCatEnabled()) {
            return joinPoint.proceed();
        } else if ("execute".equals(methodName)) {
            return CatUtils.executeInCatTransaction(
                    () -> joinPoint.proceed(),
                    space,
                    methodName);

        } else if ("executeAsync".equals(methodName)) {
            // Wraps only when a second argument exists and is a JestResultHandler; otherwise
            // control falls through to a plain proceed with no transaction.
            if (joinPoint.getArgs().length >= 2 && joinPoint.getArgs()[1] instanceof JestResultHandler) {
                JestResultHandler handler = (JestResultHandler) joinPoint.getArgs()[1];
                // Puts the wrapper in place of the handler and proceeds with that argument array,
                // so the client is given the wrapper.
                joinPoint.getArgs()[1] = new CatJestResultHandler(handler);
                return joinPoint.proceed(joinPoint.getArgs());
            }
        }

        // Reached for method names other than execute and executeAsync, and for executeAsync calls
        // whose second argument is not a handler.
        return joinPoint.proceed();

    }

    /**
     * The start time is taken at construction, while the advice runs before proceed, so the
     * duration runs from submission to the callback.
     */
    public static class CatJestResultHandler implements JestResultHandler {

        private JestResultHandler original;
        private long start;

        public CatJestResultHandler(JestResultHandler original) {
            this.original = original;
            this.start = System.nanoTime();
        }

        @Override
        public void completed(Object result) {
            DefaultTransaction transaction = (DefaultTransaction) Cat.newTransaction(space, "executeAsync");
            transaction.setDurationStart(start);
            transaction.setStatus(Message.SUCCESS);
            transaction.complete();
            original.completed(result);
        }

        @Override
        public void failed(Exception ex) {
            // Unlike completed, the status here carries the exception, so Cat marks the
            // transaction as failed; both outcomes share the name "executeAsync".
            DefaultTransaction transaction = (DefaultTransaction) Cat.newTransaction(space, "executeAsync");
            transaction.setDurationStart(start);
            transaction.setStatus(ex);
            transaction.complete();
            original.failed(ex);
        }
    }
}
