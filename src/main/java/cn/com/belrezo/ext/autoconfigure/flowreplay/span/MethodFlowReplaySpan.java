/*
 * Shared shape for spans of method calls. init gives each span a new id and records the type path,
 * the method and API names, the parameter and return type names, and the encoded argument array.
 * Values are kept as bytes and decoded on every getter call, so each read returns newly built
 * objects.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import cn.com.talrevex.wolf.utils.UUIDUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;

import java.lang.reflect.Method;

/**
 * 方法调用类的span: 所在类, 方法, 参数类型与值, 返回值类型与值
 */
public abstract class MethodFlowReplaySpan extends FlowReplaySpan {

    private static final long serialVersionUID = -2470474618744207567L;

    private String typeFullPath;
    private String methodName;
    private String apiName;
    /**
     * 无参方法为null
     */
    private String[] parameterTypes;
    private String returnType;
    private byte[] parameterValues;
    private byte[] returnValue;

    protected void init(String typeFullPath, Method method, Object[] parameterValues) {
        // Each init assigns a new id from UUIDUtils; the remote service replayer overwrites it
        // with the recorded span id afterwards.
        setSpanId(UUIDUtils.createUUID());
        this.typeFullPath = typeFullPath;
        this.methodName = method.getName();
        this.apiName = FlowReplayUtils.parseApiNameByMethod(method);
        Class<?>[] types = method.getParameterTypes();
        if (types.length > 0) {
            this.parameterTypes = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                this.parameterTypes[i] = types[i].getName();
            }
        }
        this.returnType = method.getReturnType().getName();
        // The whole argument array is encoded as one value, which is why getParameterValues casts
        // the decoded result back to Object[].
        this.parameterValues = serialize(parameterValues);
    }

    public String getTypeFullPath() {
        return typeFullPath;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getApiName() {
        return apiName;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public String getReturnType() {
        return returnType;
    }

    public Object[] getParameterValues() {
        return (Object[]) deserialize(parameterValues);
    }

    public Object getReturnValue() {
        return deserialize(returnValue);
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = serialize(returnValue);
    }
}
