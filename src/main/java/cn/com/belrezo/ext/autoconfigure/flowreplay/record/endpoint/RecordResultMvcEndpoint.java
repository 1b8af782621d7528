/*
 * Handles GET /flow/record/result. It returns the stored result of the most recent recording once
 * the writer thread has marked it finished.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint;

import cn.com.belrezo.ext.autoconfigure.flowreplay.JsonResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordResult;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 读取录制结果, 请求路径：/flow/record/result, GET; 录制结束且结果生成后返回
 */
@RequestMapping("/flow/record/result")
public class RecordResultMvcEndpoint {

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    public String invoke() {
        RecordContext context = RecordContextHolder.getRecordContext();
        // The writer thread sets the result before the finished flag, so a finished context
        // carries a result here.
        if (context == null || !context.isRecordFinished()) {
            return JsonResult.failedResult("录制未结束").toJSONString();
        }
        RecordResult recordResult = context.getRecordResult();
        // The outer success is true even when the recording's own success is false because the
        // upload failed.
        return JsonResult.successResult(recordResult).toJSONString();
    }
}
