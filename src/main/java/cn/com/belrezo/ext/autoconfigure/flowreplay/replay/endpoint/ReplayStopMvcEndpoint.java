/*
 * POST endpoint that forces the current replay to end. It reports "ok" or the exception message as
 * a JsonResult string.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 强制结束回归, 请求路径：/flow/replay/stop, POST
 */
@RequestMapping("/flow/replay/stop")
public class ReplayStopMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public String invoke() {
        JsonResult<String> result;
        try {
            // An exception here, such as when nothing can be stopped, is turned into a failed
            // result rather than an HTTP error.
            ReplayContextHolder.forceEnd();
            result = JsonResult.successResult("ok");
        } catch (Exception e) {
            result = JsonResult.failedResult(e.getMessage());
        }
        return result.toJSONString();
    }
}
