/*
 * Handles POST /flow/record. It optionally sets the sampler percentage, starts a recording in the
 * holder, and publishes RecordStartEvent, whose listener starts the trace-writing thread. The
 * answer is always a JsonResult JSON string.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.event.RecordStartEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler.RecordSamplerProperties;

import javax.annotation.Resource;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 开始录制
 * <p>
 * 请求路径：/flow/record, POST, body:
 * <pre>
 * {"usecaseSetId": 1, "maxFileSize": 10485760, "maxMinutes": 5, "samplerPercentage": 1.0, "stackFramesPrefixWhitelist": ["cn.com"]}
 * </pre>
 * maxFileSize为用例集文件的字节数上限
 */
@RequestMapping("/flow/record")
public class RecordMvcEndpoint {

    @Resource
    private RecordSamplerProperties recordSamplerProperties;

    @Resource
    private ApplicationEventPublisher applicationEventPublisher;

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public String invoke(@RequestBody RecordConfigDto recordConfig) {
        JsonResult<String> result;
        try {
            // Applied before start(), so the new percentage takes effect even when start() then
            // fails because a recording is already running.
            if (recordConfig.getSamplerPercentage() != null) {
                recordSamplerProperties.setPercentage(recordConfig.getSamplerPercentage());
            }
            RecordContextHolder.start(recordConfig);
            // Published only after start() succeeded. The listener reads the context from the
            // holder.
            applicationEventPublisher.publishEvent(new RecordStartEvent());
            result = JsonResult.successResult("ok");
        } catch (Exception e) {
            // Any exception message, such as the repeat-start message, becomes desc with
            // success=false. The method still returns normally.
            result = JsonResult.failedResult(e.getMessage());
        }
        return result.toJSONString();
    }
}
