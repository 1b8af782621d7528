/*
 * Assembles the recording result. It copies id, size and times from the context, then uploads the
 * trace file. An upload failure becomes success=false with a message instead of an exception, so a
 * result is returned either way.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayFileComponent;

import java.io.File;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * 录制结束后上传用例集文件并生成录制结果
 */
public class RecordResultBuilder {

    private static final Logger log = LoggerFactory.getLogger(RecordResultBuilder.class);

    /**
     * 只在结束时上传用到, 延迟到那时再取
     */
    @Lazy
    @Resource
    private FlowReplayFileComponent flowReplayFileComponent;

    /**
     * traceCount comes from the caller, not from the context.
     */
    public RecordResult build(RecordContext context, File traceFile, int traceCount) {
        RecordResult result = new RecordResult();
        result.setUsecaseSetId(context.getUsecaseSetId());
        result.setTraceCount(traceCount);
        result.setFileSize(context.getCurrentFileSize());
        result.setStartTime(context.getStartTime());
        result.setEndTime(context.getEndTime());
        try {
            // The value returned by the upload becomes usecaseSetUrl. Only Exception is caught, so
            // Errors still propagate.
            result.setUsecaseSetUrl(flowReplayFileComponent.upload(traceFile.getPath()));
            result.setSuccess(true);
        } catch (Exception e) {
            log.error("引流录制_用例集上传失败_usecaseSetId_{}", context.getUsecaseSetId(), e);
            result.setSuccess(false);
            result.setErrorMsg(e.getMessage());
        }
        return result;
    }
}
