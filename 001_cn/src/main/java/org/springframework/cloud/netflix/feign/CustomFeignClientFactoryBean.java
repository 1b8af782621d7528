/*
 * Wraps each Feign client built by the Spring factory bean in a JDK dynamic proxy that implements
 * only the client interface. Object methods (equals, hashCode, toString) and default methods go
 * straight to the real client. Every other call first records its method and arguments in the
 * RpcContext. Exceptions are unwrapped so a BizException carried by Hystrix reaches the caller.
 * When Cat classes are present, a subclass handler also wraps each call in a Cat transaction, as
 * long as Cat is enabled. That transaction copies Cat message ids into RpcContext attachments and
 * always completes with app and server events.
 */
package org.springframework.cloud.netflix.feign;

import cn.com.talrevex.boot.cat.CatWithArgs;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.belrezo.ext.autoconfigure.cat.context.CatContext;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.AbstractMessage;
import com.google.common.annotations.VisibleForTesting;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CustomFeignClientFactoryBean extends FeignClientFactoryBean{
    /**
     * Set through the setter and passed to each handler built by getObject; it stays null if the
     * setter has not run before then.
     */
    private String springApplicationName;

    @Override
    public Object getObject() throws Exception {
        // The proxy implements only this interface type, and every call is delegated to the client
        // built by the parent factory.
        Class classType = super.getObjectType();
        Object feignClient = super.getObject();
        // The choice of handler is made on each getObject call, based on whether Cat classes are
        // on the classpath.
        if(CatUtils.isCatClassExists()){
            return Proxy.newProxyInstance(
                    classType.getClassLoader(), new Class[] { classType },
                    new FeignClientInvocationHandlerWithCat(this.springApplicationName,feignClient, getName()));
        }
        return Proxy.newProxyInstance(
                classType.getClassLoader(), new Class[] { classType },
                new FeignClientInvocationHandler(this.springApplicationName,feignClient, getName()));
    }

    public void setSpringApplicationName(String springApplicationName) {
        this.springApplicationName = springApplicationName;
    }

    @VisibleForTesting
    public static class FeignClientInvocationHandler implements InvocationHandler {
        protected final String springApplicationName;
        protected final String serverName;
        protected final Object original;

        /**
         * The original argument is the real Feign client that receives every call; serverName is
         * the factory's getName value.
         */
        FeignClientInvocationHandler(String springApplicationName,Object original,String serverName) {
            this.springApplicationName = springApplicationName;
            this.original = original;
            this.serverName = serverName;
        }
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // equals hashCode toString default方法需要直接调用方法
            if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName) || method.isDefault()) {
                return invokeMethodInner(method, original, args);
            }
            // Only business methods reach this point, so object and default methods leave the
            // RpcContext untouched.
            RpcContext.getContext().setMethod(method);
            RpcContext.getContext().setInvokeArgs(args);

            return invokeMethodInner(method, original, args);
        }

        /**
         * Calls the target reflectively and rethrows what the client itself threw, not the
         * reflection wrapper.
         */
        protected Object invokeMethodInner(Method method, Object target, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (Throwable e) {
                //统一处理Hystrix异常
                if (e instanceof InvocationTargetException){
                    // Method.invoke wraps the client's exception in InvocationTargetException, so
                    // it is unwrapped here.
                    e = ((InvocationTargetException) e).getTargetException();
                }
                // The Hystrix wrapper is dropped only when its cause is a BizException; any other
                // HystrixBadRequestException is rethrown unchanged.
                if(e instanceof HystrixBadRequestException && e.getCause() != null){
                    if(e.getCause() instanceof BizException){
                        e = e.getCause();
                    }
                }
                throw e;
            }
        }
    }

    @VisibleForTesting
    public static class FeignClientInvocationHandlerWithCat extends FeignClientInvocationHandler{
        FeignClientInvocationHandlerWithCat(String springApplicationName,Object original,String serverName) {
            super(springApplicationName,original,serverName);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // equals hashCode toString default方法需要直接调用方法
            if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName) || method.isDefault()) {
                return invokeMethodInner(method, original, args);
            }

            RpcContext.getContext().setMethod(method);
            RpcContext.getContext().setInvokeArgs(args);

            // With Cat present but disabled, the context is still filled in, but no transaction is
            // created.
            if(!CatUtils.isCatEnabled()){
                return invokeMethodInner(method, original, args);
            }
            return invokeWithCatTransaction(method,args);
        }

        private Object invokeWithCatTransaction(Method method, Object[] args) throws Throwable{
            String loggerName = resolveLoggerName(method,args);
            // The transaction type is fixed as PigeonCall, and its name comes from the interface,
            // the method and any selected arguments.
            Transaction transaction = Cat.newTransaction("PigeonCall", loggerName);
            try{
                CatContext context = new CatContext();
                // This fills the context with the Cat message ids that setAttachment copies next,
                // so it must run first.
                Cat.logRemoteCallClient(context);
                setAttachment(context, method);

                Object result = invokeMethodInner(method, original, args);
                // A status of "0" marks success.
                transaction.setStatus("0");
                return result;
            } catch (Throwable e){
                // A BizException is logged as a child event and leaves the transaction status at
                // "0", so it is not recorded as an error.
                if(e instanceof BizException){
                    Event bizExceptionEvent = Cat.newEvent("BizException",String.format("BizException(message:%s,code:%s)(this exception will not trigger hystrix)",e.getMessage(),((BizException)e).getCode()));
                    ((AbstractMessage) bizExceptionEvent).setCompleted(true);
                    ((AbstractMessage) bizExceptionEvent).setStatus("0");
                    transaction.addChild(bizExceptionEvent);
                    transaction.setStatus("0");
                }else {
                    Cat.logError(e);
                    transaction.setStatus(e);
                }
                throw e;
            } finally {
                // This runs on success and on failure alike, so every transaction gets both events
                // and is completed; the local and remote addresses are read from the RpcContext at
                // this point.
                Event crossAppEvent = Cat.newEvent("PigeonCall.app", springApplicationName + "[" + RpcContext.getContext().getLocalAddr() + "]");
                Event crossServerEvent = Cat.newEvent("PigeonCall.server", serverName + "[" + RpcContext.getContext().getRemoteAddr() + "]");
                transaction.addChild(crossAppEvent);
                transaction.addChild(crossServerEvent);
                CatUtils.completeTransaction(transaction);
             }
        }

        /**
         * For example, with annotation argIndexes {0,1} on UserClient.find and args [5, null], the
         * name is UserClient.find(5,). Indexes that are negative or out of range are skipped, and
         * if none are valid, no parentheses are added.
         */
        private String resolveLoggerName(Method method, Object[] args) {
            StringBuilder loggerName = new StringBuilder(method.getDeclaringClass().getSimpleName()).append(".")
                    .append(method.getName());

            if(method.isAnnotationPresent(CatWithArgs.class)){
                CatWithArgs catWithArgs = method.getAnnotation(CatWithArgs.class);
                int[] argIndexes = catWithArgs.argIndexes();
                if(argIndexes == null
                        || argIndexes.length == 0
                        || args == null
                        || args.length == 0 ){
                    return loggerName.toString();
                }

                StringBuilder sb = new StringBuilder();
                for (int argIdx : argIndexes){
                    if(argIdx >= 0 && args.length > argIdx){
                        Object obj = args[argIdx];
                        sb.append(obj == null ? "":obj.toString()).append(",");
                    }
                }
                if(sb.length() > 0){
                    // Removes the trailing comma before the list is wrapped in parentheses.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.insert(0,"(").append(")");
                }
                loggerName.append(sb);
            }
            return loggerName.toString();
        }

        private void setAttachment(CatContext context, Method method) {
            // Copies the three Cat message ids into RpcContext attachments, alongside the client
            // application name.
            RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
            RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
            RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));

            RpcContext.getContext().setAttachment("X-Rpc-Client", springApplicationName);
        }
    }
}
