/*
 * Reports incoming Feign-style RPC calls, marked by an X-Rpc header equal to "true", to CAT as one
 * transaction per request. preHandle finds the Feign-annotated interface that the handler's class
 * implements. It stores the matching interface method and the caller's CAT message ids from the
 * request headers in RpcContext. It then opens a transaction with client and server events and
 * links it to the caller's trace. The open transaction waits in a per-thread RpcCatContext until
 * afterCompletion sets its status, may append selected arguments to its name, completes it and
 * clears both thread-bound contexts.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.talrevex.boot.cat.CatWithArgs;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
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
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 对带有X-Rpc请求头的feign接口调用上报cat transaction的拦截器
 */
@Configuration
@ConditionalOnClass({Servlet.class, FeignClient.class})
@ConditionalOnWebApplication
public class CatRpcHandlerInterceptor extends HandlerInterceptorAdapter {
    private final static Logger logger = LoggerFactory.getLogger(CatRpcHandlerInterceptor.class);

    @Value("${spring.application.name}")
    private String springApplicationName;

    // Static, so there is one slot per thread across all instances; it carries the open
    // transaction from preHandle to afterCompletion, which run on the same thread for a normal
    // synchronous request.
    private final static ThreadLocal<RpcCatContext> CAT_CONTEXT = new ThreadLocal<>();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //非映射的请求和出错返回
        if (!(handler instanceof HandlerMethod) ||
                (request.getRequestURI().equals("/error") && request.getAttribute("javax.servlet.forward.request_uri") != null)
                ) {
            // Non-method handlers pass untouched, as does the forwarded /error dispatch, so the
            // error page is not reported as an RPC call.
            return true;
        }
        String isRpcRequest = request.getHeader("X-Rpc");
        // The comparison is exact and case-sensitive, so a missing header or a value like "TRUE"
        // leaves the request unreported.
        if (!"true".equals(isRpcRequest)) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        Class handlerClass = method.getDeclaringClass();
        Class feignClientClass = null;
        // Only interfaces declared directly on the declaring class are searched, in declaration
        // order; the first one with either annotation wins, and interfaces of superclasses are not
        // seen.
        for (Class clazz : handlerClass.getInterfaces()) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)
                    || clazz.isAnnotationPresent(FeignClient.class)
                    ) {
                feignClientClass = clazz;
                break;
            }
        }
        if (feignClientClass == null) {
            logger.warn("[NOTIFYME]can not find any interface of class:[{}] which annotated with @FeignClient or @AdvancedFeignClient, will not report to cat", handlerClass.getName());
            return true;
        }
        //从feign接口找对应的方法
        method = ReflectionUtils.findMethod(feignClientClass, method.getName(), method.getParameterTypes());
        // The interface method is stored rather than the implementation's, so afterCompletion
        // reads @CatWithArgs from the Feign declaration; it is stored before the CAT check and so
        // is set even when CAT is off.
        RpcContext.getContext().setMethod(method);
        if (!CatUtils.isCatEnabled()) {
            return true;
        }
        // Must run before getCatContext, because initContext seeds a new context from the
        // attachments written here; in the other order the caller's message ids would be lost.
        initRpcContext(request, method);
        // For example, interface UserApi with method getUser gives the transaction name
        // UserApi.getUser.
        String loggerName = feignClientClass.getSimpleName() + "." + method.getName();
        String type = "PigeonService";

        Transaction transaction = Cat.newTransaction(type, loggerName);
        RpcCatContext context = getCatContext();
        context.setCurrentTransaction(transaction);
        createProviderCross(request, transaction);
        // CAT reads the caller's root, parent and child message ids from the context through
        // getProperty to join this transaction to the caller's trace; setAttachment then
        // republishes them into RpcContext.
        Cat.logRemoteCallServer(context);
        setAttachment(context);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // There is no context when preHandle returned before calling getCatContext, so there is no
        // transaction to close.
        if (!hasCatContext()) {
            return;
        }
        RpcCatContext context = getCatContext();
        Transaction transaction = context.getCurrentTransaction();
        // The annotation is read from the stored interface method; for example, UserApi.getUser
        // becomes UserApi.getUser(42). The cast assumes CAT's default transaction type.
        if (RpcContext.getContext().getMethod().isAnnotationPresent(CatWithArgs.class)) {
            DefaultTransaction dt = (DefaultTransaction) transaction;
            dt.setName(dt.getName() + resolveArgs(request));
        }

        // An exception that an exception resolver handled arrives here as a null ex;
        // DispatcherServlet keeps it in a request attribute. Only a BizException is taken from
        // there, so other handled exceptions count as success.
        if (ex == null) {
            //取DispatcherServlet记录的已处理异常，只关心BizException
            Exception ex1 = (Exception) request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
            if (ex1 != null && ex1 instanceof BizException) {
                ex = ex1;
            }
        }
        if (ex != null) {
            // A business exception gets a status with its message and code but is not logged as a
            // CAT error; any other exception is logged and set as the status.
            if (ex instanceof BizException) {
                transaction.setStatus(String.format("BizException(message:%s,code:%s)(this exception will not trigger hystrix)", ex.getMessage(), ((BizException) ex).getCode()));
            } else {
                Cat.logError(ex);
                transaction.setStatus(ex);
            }
        } else {
            transaction.setStatus(Message.SUCCESS);
        }
        // Servlet threads are reused, so both thread-bound contexts must be cleared; a leftover
        // CAT_CONTEXT would make the next request on this thread look like an open transaction.
        CatUtils.completeTransaction(transaction);
        clearCatContext();
        RpcContext.removeContext();
    }

    // Builds a name suffix from the request's argument list at the annotation's indexes, skipping
    // negative or out-of-range indexes and printing null as empty. For example, args [7, null,
    // "x"] with indexes {0, 1, 5, 2} give "(7,,x)". A missing or empty list, no indexes, or no
    // usable index returns "".
    private String resolveArgs(HttpServletRequest request) {
        @SuppressWarnings("unchecked")
        List<Object> argList = (List<Object>) request.getAttribute("Http-Req-Attr-Rpc-Args");
        if (argList == null || argList.isEmpty()) {
            return "";
        }
        CatWithArgs catWithArgs = RpcContext.getContext().getMethod().getAnnotation(CatWithArgs.class);
        int[] argIndexes = catWithArgs.argIndexes();
        if (argIndexes == null || argIndexes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int argIdx : argIndexes) {
            if (argIdx < 0 || argList.size() <= argIdx) {
                continue;
            }
            Object obj = argList.get(argIdx);
            sb.append(obj == null ? "" : obj.toString()).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.insert(0, "(");
            sb.append(")");
        }
        return sb.toString();
    }

    // Copies the caller's three CAT message ids and its client name from the request headers into
    // RpcContext attachments; an absent header passes null.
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

    // Minimal Cat.Context that holds the message-id properties CAT reads, plus the transaction
    // opened for the current request.
    static class RpcCatContext implements Cat.Context {
        private Transaction currentTransaction;
        private Map<String, String> properties = new HashMap<>();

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
    }

    // Republishes the three ids the context holds after CAT has used it; an id the context lacks
    // is written as null.
    private void setAttachment(Cat.Context context) {
        RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
        RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
        RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));
    }

    private boolean hasCatContext() {
        return CAT_CONTEXT.get() != null;
    }

    // Creates and binds a context on first use in a thread; afterCompletion calls this only after
    // hasCatContext has found one.
    private RpcCatContext getCatContext() {
        RpcCatContext context = CAT_CONTEXT.get();
        if (context == null) {
            context = initContext();
            CAT_CONTEXT.set(context);
        }
        return context;
    }

    private void clearCatContext() {
        CAT_CONTEXT.remove();
    }

    // Copies only the three CAT id attachments and ignores others such as X-Rpc-Client; with no
    // attachments the context starts empty.
    private RpcCatContext initContext() {
        RpcCatContext context = new RpcCatContext();
        Map<String, String> attachments = RpcContext.getContext().getAttachments();
        if (attachments != null && attachments.size() > 0) {
            for (Map.Entry<String, String> entry : attachments.entrySet()) {
                if ("_catChildMessageId".equals(entry.getKey()) ||
                        "_catRootMessageId".equals(entry.getKey()) ||
                        "_catParentMessageId".equals(entry.getKey())) {
                    context.addProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        return context;
    }

    // Marks the event successful and finished at once, so it records no duration; the cast assumes
    // Cat.newEvent returns CAT's AbstractMessage-based events.
    private void completeEvent(Event event) {
        AbstractMessage message = (AbstractMessage) event;
        message.setStatus(Message.SUCCESS);
        message.setCompleted(true);
    }

    /**
     * 在transaction下添加调用方(client)和本服务(server)两个已完成的event
     *
     * @param request     HttpServletRequest
     * @param transaction 当前的PigeonService transaction
     */
    private void createProviderCross(HttpServletRequest request, Transaction transaction) {
        String consumerAppName = RpcContext.getContext().getAttachment("X-Rpc-Client");
        Event crossServerEvent = Cat.newEvent("PigeonService.client",
                consumerAppName + "[" + request.getRemoteAddr() + ":" + request.getRemotePort() + "]");
        completeEvent(crossServerEvent);
        transaction.addChild(crossServerEvent);

        Event serverEvent = Cat.newEvent("PigeonService.server",
                springApplicationName + "[" + request.getLocalAddr() + ":" + request.getLocalPort() + "]"
        );
        completeEvent(serverEvent);
        transaction.addChild(serverEvent);
    }
}
