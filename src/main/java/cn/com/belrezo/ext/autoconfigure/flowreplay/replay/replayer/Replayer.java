package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

/**
 * 回归接口
 */
public interface Replayer {

    /**
     * 执行回归流程
     *
     * @param trace
     * @return 回归结果
     */
    ReplayTraceResult replay(FlowReplayTrace trace);

}
