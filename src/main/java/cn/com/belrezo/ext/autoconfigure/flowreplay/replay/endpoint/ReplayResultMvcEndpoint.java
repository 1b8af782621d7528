/*
 * GET endpoint returning the result of the replay held by ReplayContextHolder. It answers only for
 * that context's report id, and only once the result has been stored.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 读取回归结果, 请求路径：/flow/replay/result?reportId=1, GET; 回归结束后返回
 */
@RequestMapping("/flow/replay/result")
public class ReplayResultMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    public String invoke(@RequestParam("reportId") Long reportId) {
        ReplayContext context = ReplayContextHolder.getReplayContext();
        // Only the current context's report is visible. Any other report id, or a call when no
        // context exists, gets the invalid-id failure.
        if (context == null || !reportId.equals(context.getReportId())) {
            return JsonResult.failedResult("回放报告ID不合法").toJSONString();
        }
        // The writer thread sets the result only after the replay has ended and the result file
        // upload was tried. Until then, callers get "not finished" and must poll again.
        if (context.getReplayResult() == null) {
            return JsonResult.failedResult("回归未结束").toJSONString();
        }
        return JsonResult.successResult(context.getReplayResult()).toJSONString();
    }
}
