/*
 * GET endpoint reporting the current clock reading together with ReplayContextHolder.debugInfo,
 * wrapped as a successful JsonResult.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 回归服务当前的系统时间(回归中为模拟的录制时间)及回归调试信息, 请求路径：/flow/replay/sysTime, GET
 */
@RequestMapping("/flow/replay/sysTime")
public class ReplaySysTimeMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    public String invoke() {
        // LinkedHashMap keeps sysTime ahead of debugInfo in the JSON output.
        Map<String, Object> data = new LinkedHashMap<>();
        // Reads the same clock the replay overrides per case, so during a run it may show a
        // recorded time rather than the wall clock.
        data.put("sysTime", System.currentTimeMillis());
        data.put("debugInfo", ReplayContextHolder.debugInfo());
        return JsonResult.successResult(data).toJSONString();
    }
}
