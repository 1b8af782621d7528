/*
 * Handles POST /flow/record/stop and reports the outcome as a JsonResult JSON string.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 结束录制, 请求路径：/flow/record/stop, POST
 */
@RequestMapping("/flow/record/stop")
public class RecordStopMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public String invoke() {
        JsonResult<String> result;
        try {
            // Only marks the end. The writer thread then drains the queue and uploads, so the
            // result appears later through /flow/record/result.
            RecordContextHolder.end();
            result = JsonResult.successResult("ok");
        } catch (Exception e) {
            // Stopping when no recording is running throws. Its message becomes desc with
            // success=false.
            result = JsonResult.failedResult(e.getMessage());
        }
        return result.toJSONString();
    }
}
