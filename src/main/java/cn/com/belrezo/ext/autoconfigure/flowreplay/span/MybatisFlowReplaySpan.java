/*
 * Span for a MyBatis executor call, keyed by mapped statement id. At creation the parameter is
 * encoded together with its runtime class name, and the result is attached later through setRet.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import cn.com.talrevex.wolf.utils.UUIDUtils;

/**
 * Mybatis Executor调用: mappedStatementId, 入参与返回
 */
public class MybatisFlowReplaySpan extends FlowReplaySpan {

    private static final long serialVersionUID = 1L;

    private String mappedStatementId;
    private String parameterType;
    private byte[] parameterValue;
    private byte[] returnValue;

    @Override
    public SpanType getSpanType() {
        return SpanType.MYBATIS;
    }

    public static MybatisFlowReplaySpan createSpan(String mappedStatementId, Object parameter) {
        MybatisFlowReplaySpan span = new MybatisFlowReplaySpan();
        span.setSpanId(UUIDUtils.createUUID());
        span.mappedStatementId = mappedStatementId;
        // A null parameter leaves both the type name and the encoded value null.
        span.parameterType = parameter != null ? parameter.getClass().getName() : null;
        span.parameterValue = serialize(parameter);
        return span;
    }

    public String getMappedStatementId() {
        return mappedStatementId;
    }

    public String getParameterType() {
        return parameterType;
    }

    public Object getParameterValue() {
        return deserialize(parameterValue);
    }

    public Object getReturnValue() {
        return deserialize(returnValue);
    }

    /**
     * Encodes the result immediately, so later changes to the returned object are not captured.
     */
    public void setRet(Object ret) {
        this.returnValue = serialize(ret);
    }
}
