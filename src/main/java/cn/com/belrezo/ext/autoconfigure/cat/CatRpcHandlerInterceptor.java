/*
 * Spring MVC interceptor that, on the serving side of a Feign call, opens a Cat transaction for
 * each request marked as RPC and closes it when the request completes. preHandle skips requests
 * without a handler method, error forwards, requests whose X-Rpc header is not "true", and
 * handlers whose class implements no Feign-annotated interface. For the rest it stores the method
 * and the caller and target service ids in RpcContext, copies the Cat message-id headers into
 * attachments, creates a "PigeonService" transaction and links it through Cat.logRemoteCallServer.
 * The context travels to afterCompletion as a request attribute, and there the status is set from
 * any exception, the transaction is completed and RpcContext is cleared.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.talrevex.boot.cat.CatWithArgs;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.boot.utils.RequestUtils;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.AbstractMessage;
import com.dianping.cat.message.internal.DefaultTransaction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Configuration
@ConditionalOnClass({Servlet.class, FeignClient.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class CatRpcHandlerInterceptor extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CatRpcHandlerInterceptor.class);

    // Reported as the provider's name in the server event built by createProviderCross.
    @Value("${spring.application.name}")
    private String springApplicationName;

    // Request attribute key that carries RpcCatContext from preHandle to afterCompletion; if it is
    // absent, no transaction was opened.
    private static final String RPC_CAT_CONTEXT_KEY = "RpcCatContext";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // A request to /error that carries the forward request-uri attribute is a container
        // forward after a failure; it is skipped so that only the original request can open a
        // transaction.
        if (!(handler instanceof HandlerMethod) ||
                (RequestUtils.getRequestPath(request).equals("/error") && request.getAttribute("javax.servlet.forward.request_uri") != null)) {
            return true;
        }

        String rpc = request.getHeader("X-Rpc");
        if (!"true".equals(rpc)) {
            return true;
        }

        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        Class handlerClass = method.getDeclaringClass();
        // Spring Boot's default error controller is never traced.
        if (handlerClass.equals(BasicErrorController.class)) {
            return true;
        }

        Class feignClientClass = null;
        // Only interfaces the class implements directly are checked, and the first one with either
        // annotation wins, so interfaces inherited through a superclass are not found.
        for (Class clazz : handlerClass.getInterfaces()) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class) || clazz.isAnnotationPresent(FeignClient.class)) {
                feignClientClass = clazz;
                break;
            }
        }

        if (feignClientClass == null) {
            logger.warn("[NOTIFYME]can not find any interface of class:[{}] which annotated with @FeignClient or @AdvancedFeignClient, will not report to cat", handlerClass.getName());
            return true;
        }

        // Looks the method up again on the Feign interface by name and parameter types, so
        // CatWithArgs is read from the interface declaration. If the interface does not declare
        // it, the result is null and processing continues: the name becomes "undefined" and no
        // arguments are resolved.
        method = ReflectionUtils.findMethod(feignClientClass, method.getName(), method.getParameterTypes());
        if (method == null) {
            logger.warn("[NOTIFYME]feign method is null");
        }
        // RpcContext gets these values even when Cat is disabled, because the Cat check comes
        // after them.
        RpcContext.getContext().setMethod(method);

        String catRpcClientName = request.getHeader("X-Rpc-Client");
        String catRpcServerName = request.getHeader("X-Rpc-Server");
        RpcContext.getContext().setSourceServiceId(catRpcClientName);
        RpcContext.getContext().setTargetServiceId(catRpcServerName);

        // Returning here sets no request attribute, so afterCompletion does nothing for this
        // request.
        if (!CatUtils.isCatEnabled()) {
            return true;
        }

        // init root_id/parent_id/child_id
        initRpcContext(request, method);

        // init message tree
        String loggerName = feignClientClass.getSimpleName() + "." + (method == null ? "undefined" : method.getName());
        // Fixed type; the name built just above is the interface's simple name plus the method, so
        // interface OrderClient with method get gives "OrderClient.get", or
        // "OrderClient.undefined" when no method was resolved.
        String type = "PigeonService";
        Transaction transaction = Cat.newTransaction(type, loggerName);

        // init context
        RpcCatContext context = initContext();
        // afterCompletion reads the transaction and method back from this context to set the name
        // and status.
        context.setCurrentTransaction(transaction);
        context.setMethod(method);

        // server side
        createProviderCross(request, transaction);

        // link cat context
        Cat.logRemoteCallServer(context);

        // link cat context with pigeon
        setAttachment(context);

        // The presence of this attribute is what makes afterCompletion finish the transaction.
        request.setAttribute(RPC_CAT_CONTEXT_KEY, context);

        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Null when preHandle returned early at any of its filters or found Cat disabled.
        RpcCatContext context = (RpcCatContext) request.getAttribute(RPC_CAT_CONTEXT_KEY);

        if (context == null) {
            return;
        }

        Transaction transaction = context.getCurrentTransaction();
        Method method = context.getMethod();
        // When the interface method has CatWithArgs, the selected arguments are appended to the
        // name, so "OrderClient.get" becomes "OrderClient.get(42,abc)".
        if (method != null && method.isAnnotationPresent(CatWithArgs.class)) {
            DefaultTransaction dt = (DefaultTransaction) transaction;
            dt.setName(dt.getName() + resolveArgs(request, method));
        }


        if (ex == null) {
            // spring mvc的异常不是通过参数里的ex给到interceptor的，而是在后面的拦截器
            Exception forwardedException = (Exception) request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
            // Only a forwarded BizException is adopted; any other exception stored under that
            // attribute is ignored here, and the status then becomes success.
            if (forwardedException != null && forwardedException instanceof BizException) {
                ex = forwardedException;
            }
        }

        if (ex != null) {
            if (ex instanceof BizException) {
                // 记录业务错误，不属于后端系统错误，状态修改为success，不触发hystrix
                Event bizExceptionEvent = Cat.newEvent("BizException", String.format("BizException(message:%s,code:%s)(this exception will not trigger hystrix)", ex.getMessage(), ((BizException) ex).getCode()));
                completeEvent(bizExceptionEvent);
                transaction.addChild(bizExceptionEvent);
                transaction.setStatus(Message.SUCCESS);
            } else {
                // Any other exception is logged to Cat and set as the transaction status.
                Cat.logError(ex);
                transaction.setStatus(ex);
            }
        } else {
            transaction.setStatus(Message.SUCCESS);
        }
        // Once the transaction is completed, the RpcContext filled in preHandle is cleared.
        CatUtils.completeTransaction(transaction);

        RpcContext.removeContext();
    }

    // Takes the call's arguments from the "Http-Req-Attr-Rpc-Args" attribute and joins those at
    // the annotation's indexes. Negative or out-of-range indexes are skipped, a null argument
    // becomes empty text, and no match gives "". For example, arguments [42,"abc",x] with indexes
    // {0,1,5} give "(42,abc)".
    private String resolveArgs(HttpServletRequest request, Method method) {
        List<Object> argList = (List<Object>) request.getAttribute("Http-Req-Attr-Rpc-Args");
        if (argList != null && !argList.isEmpty()) {
            CatWithArgs catWithArgs = method.getAnnotation(CatWithArgs.class);
            int[] argIndexes = catWithArgs.argIndexes();
            if (argIndexes == null || argIndexes.length == 0) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (int argIdx : argIndexes) {
                if (argIdx >= 0 && argList.size() > argIdx) {
                    Object obj = argList.get(argIdx);
                    sb.append(obj == null ? "" : obj.toString()).append(",");
                }
            }
            // Drops the trailing comma and adds the parentheses, only when at least one argument
            // was appended.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                sb.insert(0, "(");
                sb.append(")");
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    // Copies the caller's three Cat message-id headers and the client name into RpcContext
    // attachments; a missing header is stored as null.
    private void initRpcContext(HttpServletRequest req, Method method) {
        String catRootId = req.getHeader("_catRootMessageId");
        String catParentId = req.getHeader("_catParentMessageId");
        String catChildId = req.getHeader("_catChildMessageId");
        String catRpcClientName = req.getHeader("X-Rpc-Client");

        RpcContext.getContext().setAttachment("_catRootMessageId", catRootId);
        RpcContext.getContext().setAttachment("_catParentMessageId", catParentId);
        RpcContext.getContext().setAttachment("_catChildMessageId", catChildId);
        RpcContext.getContext().setAttachment("X-Rpc-Client", catRpcClientName);
    }

    // The Cat.Context given to logRemoteCallServer; it holds the message-id properties plus the
    // transaction and method that afterCompletion needs.
    static class RpcCatContext implements Cat.Context {

        private Transaction currentTransaction;
        private Method method;

        private Map<String, String> properties = new HashMap<>();

        @Override
        public void addProperty(String key, String value) {
            properties.put(key, value);
        }

        @Override
        public String getProperty(String key) {
            return properties.get(key);
        }

        public Transaction getCurrentTransaction() {
            return currentTransaction;
        }

        public void setCurrentTransaction(Transaction currentTransaction) {
            this.currentTransaction = currentTransaction;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }

    // Writes the three message ids from the context back into the attachments after
    // logRemoteCallServer, so whatever the context holds replaces the header values copied in
    // initRpcContext.
    private void setAttachment(Cat.Context context) {
        RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
        RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
        RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));
    }

    // Seeds a new context with only the three message-id attachments, leaving out others such as
    // X-Rpc-Client; null or empty attachments give an empty context.
    private RpcCatContext initContext() {
        RpcCatContext context = new RpcCatContext();
        Map<String, String> attachments = RpcContext.getContext().getAttachments();
        if (attachments != null && attachments.size() > 0) {
            for (Map.Entry<String, String> entry : attachments.entrySet()) {
                if ("_catChildMessageId".equals(entry.getKey())
                        || "_catRootMessageId".equals(entry.getKey())
                        || "_catParentMessageId".equals(entry.getKey())) {
                    context.addProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        return context;
    }

    // Sets status and completion directly on the message, so the event can be added to the
    // transaction as a finished child.
    private void completeEvent(Event event) {
        AbstractMessage message = (AbstractMessage) event;
        message.setStatus(Message.SUCCESS);
        message.setCompleted(true);
    }

    // Adds two finished child events, one for the caller taken from the X-Rpc-Client attachment
    // and one for this application. That attachment is set in initRpcContext, so this method must
    // run after it.
    private void createProviderCross(HttpServletRequest request, Transaction transaction) {
        // 显示地创建远程调用关系, 其中caller是发起方应用的名字
        String consumerAppName = RpcContext.getContext().getAttachment("X-Rpc-Client");
        Event crossServerEvent = Cat.newEvent("PigeonService.client", consumerAppName);
        completeEvent(crossServerEvent);
        transaction.addChild(crossServerEvent);

        // 加一个节点：提供方
        Event serverEvent = Cat.newEvent("PigeonService.server", springApplicationName);
        completeEvent(serverEvent);
        transaction.addChild(serverEvent);
    }

}
