package cn.com.belrezo.ext.autoconfigure.core.rpc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程上一次http rpc调用(feign、httpclient、springmvc)的上下文：调用的方法及参数、
 * 双方服务名与地址、随调用传递的附加信息(attachment)。
 */
public class RpcContext implements Cloneable {

    private static final ThreadLocal<RpcContext> LOCAL = new ThreadLocal<>();

    private Map<String, String> attachments = new HashMap<>();
    private Method method;
    private Object[] invokeArgs;
    private String sourceServiceId;
    private String targetServiceId;
    private String localAddr;
    private String remoteAddr;

    /**
     * 取当前线程的上下文，没有时新建一个。
     */
    public static RpcContext getContext() {
        RpcContext context = LOCAL.get();
        if (context == null) {
            context = new RpcContext();
            LOCAL.set(context);
        }
        return context;
    }

    public static boolean hasContext() {
        return LOCAL.get() != null;
    }

    public static void setContext(RpcContext context) {
        LOCAL.set(context);
    }

    public static void removeContext() {
        LOCAL.remove();
    }

    public String getAttachment(String key) {
        return attachments.get(key);
    }

    public RpcContext setAttachment(String key, String value) {
        if (value == null) {
            attachments.remove(key);
        } else {
            attachments.put(key, value);
        }
        return this;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object[] getInvokeArgs() {
        return invokeArgs;
    }

    public void setInvokeArgs(Object[] invokeArgs) {
        this.invokeArgs = invokeArgs;
    }

    public String getSourceServiceId() {
        return sourceServiceId;
    }

    public void setSourceServiceId(String sourceServiceId) {
        this.sourceServiceId = sourceServiceId;
    }

    public String getTargetServiceId() {
        return targetServiceId;
    }

    public void setTargetServiceId(String targetServiceId) {
        this.targetServiceId = targetServiceId;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public void setLocalAddr(String localAddr) {
        this.localAddr = localAddr;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    /**
     * 复制一份上下文(附加信息另存一份)，用于带到其他线程。
     */
    @Override
    public RpcContext clone() {
        try {
            RpcContext copy = (RpcContext) super.clone();
            copy.attachments = new HashMap<>(attachments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
