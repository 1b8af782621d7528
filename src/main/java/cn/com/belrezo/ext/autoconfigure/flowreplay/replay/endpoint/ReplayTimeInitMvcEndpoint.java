/*
 * Answers a replay task's POST by checking that this service runs in replay mode and that the
 * body's report ID is valid, then returns "ok" as a JSON success or the error message as a JSON
 * failure.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用于流量回放时初始化时间信息的服务，该服务只用于回放任务
 * 由回放任务调用。
 * <p>
 * 请求路径：/flow/replay/timeInit
 * <p>
 * 该请求为Post请求，body的信息如下：
 * <pre>
 * {
 *     "reportId": ""
 * }
 * </pre>
 */
@RequestMapping("/flow/replay/timeInit")
public class ReplayTimeInitMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public String invoke(@RequestBody ReplayTimeDto timeDto) {
        JsonResult<String> result;
        try {
            // The environment check runs first, so a non-replay service rejects the call before
            // the report ID is examined.
            if (!FlowReplayUtils.isReplayEnv()) {
                throw new FlowReplayException("当前服务非回放专用服务，无法进行回放相关操作");
            }

            if (!FlowReplayUtils.isReportIdValid(timeDto.getReportId())) {
                throw new FlowReplayException("回放报告ID不合法");
            }

            //成功就是返回ok
            result = JsonResult.successResult("ok");
        } catch (Exception e) {
            // Every exception, including the two thrown above, becomes a failed result, so errors
            // reach the caller only inside the JSON body.
            result = JsonResult.failedResult(e.getMessage());
        }
        // Both branches assign result, so it is set here.
        return result.toJSONString();
    }
}
