/*
 * Holds one call that waits to be merged. It is built on the calling thread, which captures the
 * target, the arguments, the annotation and the perf-test marks there. It is then read by the
 * thread that runs the merged batch, which writes result and moves state forward. state and result
 * are volatile, so values that the merging thread writes are seen by a caller that polls them.
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

/**
 * 一次待合并的请求：调用参数、目标对象、合并注解，以及调用线程的压测标记；合并执行后带回结果。
 */
public class ReqContext {

    private final Object[] params;

    private final Object target;

    private final MergeRequest annotation;

    private final String fullMethodName;

    /**
     * Creation time in milliseconds, taken when the request is built on the calling thread, before
     * the constructor body runs.
     */
    private final long timestamp = System.currentTimeMillis();

    private final boolean currentInPerfTestMode;

    private final String currentPerfTestSceneId;

    private final boolean testCluster;

    /**
     * 0 排队中，1 处理中，2 已完成并通知
     */
    private volatile int state;

    private volatile Object result;

    public ReqContext(Object[] params, Object target, MergeRequest annotation) {
        this.params = params;
        this.target = target;
        this.annotation = annotation;
        // Key for grouping, e.g. target class com.x.Foo with annotation method "load" gives
        // "com.x.Foo:load". A null target throws NullPointerException here.
        this.fullMethodName = target.getClass().getName() + ":" + annotation.method();
        // 合并在其它线程执行，调用线程的压测标记在这里记下
        this.currentInPerfTestMode = InternalPerfTestContext.isCurrentInPerfTestMode();
        this.currentPerfTestSceneId = InternalPerfTestContext.getCurrentSceneId();
        this.testCluster = InternalPerfTestContext.isTestCluster();
    }

    public Object[] getParams() {
        return params;
    }

    public Object getTarget() {
        return target;
    }

    public MergeRequest getAnnotation() {
        return annotation;
    }

    public String getFullMethodName() {
        return fullMethodName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCurrentInPerfTestMode() {
        return currentInPerfTestMode;
    }

    public String getCurrentPerfTestSceneId() {
        return currentPerfTestSceneId;
    }

    public boolean isTestCluster() {
        return testCluster;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Reads the same volatile field as getResult, so both return the latest value written by
     * setResult.
     */
    public Object getVolatileResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
