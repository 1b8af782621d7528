/*
 * POST endpoint that starts a replay from the posted configuration, allowed only on a replay
 * service. Every outcome, including rejection, comes back as a JsonResult string: "ok" on success,
 * or the exception message on failure. Starting only begins the run. Results are fetched later
 * from the result endpoint once the writer thread has stored them.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 开始回归, 只用于回归专用服务
 * <p>
 * 请求路径：/flow/replay, POST, body:
 * <pre>
 * {"reportId": 1, "usecaseSetUrl": "...", "startTime": 1700000000000, "replayThreadPoolSize": 1}
 * </pre>
 */
@RequestMapping("/flow/replay")
public class ReplayMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public String invoke(@RequestBody ReplayConfigDto replayConfig) {
        JsonResult<String> result;
        try {
            // Checked before anything starts, so a normal service never enters replay mode through
            // this endpoint.
            if (!FlowReplayUtils.isReplayEnv()) {
                throw new FlowReplayException("当前服务非回放专用服务，无法进行回放相关操作");
            }
            // Any exception thrown while starting, such as a rejected configuration, is caught
            // below and its message returned.
            ReplayContextHolder.start(replayConfig);
            result = JsonResult.successResult("ok");
        } catch (Exception e) {
            result = JsonResult.failedResult(e.getMessage());
        }
        return result.toJSONString();
    }
}
