/*
 * Reacts to the record start event by starting a dedicated thread. That thread drains the
 * context's trace queue into a file and ends the recording when the time or size limit is reached.
 * It then stores the built result on the context and marks it finished. The control flow runs from
 * the start endpoint, through the holder and the event, to this thread and RecordResultBuilder.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.event.RecordStartEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.serializer.Hessian2Serializer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * 录制开始后把录到的trace写入用例集文件: 8字节的录制开始时间, 之后每条trace为4字节长度加Hessian2字节.
 * 到达最大录制时间或最大文件大小(字节)时结束录制, 然后生成录制结果.
 */
public class RecordTraceWriter {

    private static final Logger log = LoggerFactory.getLogger(RecordTraceWriter.class);

    static final String RECORD_DIR = "/data/flowreplay/";

    @Resource
    private RecordResultBuilder recordResultBuilder;

    @EventListener(RecordStartEvent.class)
    public void recordStartEventListener(RecordStartEvent event) {
        // Reads the context from the holder, not from the event. It is null if nothing has
        // started.
        final RecordContext context = RecordContextHolder.getRecordContext();
        if (context == null) {
            return;
        }
        new Thread(() -> {
            // For example, usecaseSetId 1 and start time 123 give /data/flowreplay/record_1_123.
            File file = new File(RECORD_DIR + "record_" + context.getUsecaseSetId() + "_" + context.getStartTime());
            int traceCount = 0;
            try {
                FileUtils.forceMkdir(file.getParentFile());
                traceCount = writeTraces(context, file);
            } catch (Exception e) {
                // Ending the recording stops interceptors from queuing more traces. traceCount
                // stays 0 because the assignment never ran, and the file is still uploaded as it
                // is.
                log.error("引流录制_用例写入异常_usecaseSetId_{}", context.getUsecaseSetId(), e);
                endQuietly();
            }
            // The result is set before recordFinished, because the result endpoint checks only the
            // finished flag before reading it.
            context.setRecordResult(recordResultBuilder.build(context, file, traceCount));
            context.recordFinished();
        }, "DBThread-Record-写入用例集").start();
    }

    private int writeTraces(RecordContext context, File file) throws IOException, InterruptedException {
        int traceCount = 0;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The 8-byte start-time header counts toward the size limit.
            out.writeLong(context.getStartTime());
            context.setCurrentFileSize(8);
            // Keeps going after the recording ends until the queue is empty, so traces queued
            // before the stop are still written.
            while (RecordContextHolder.isRecording() || !context.isTraceQueueEmpty()) {
                // The time limit is checked only while recording. endQuietly tolerates a stop that
                // has already happened.
                if (RecordContextHolder.isRecording() && context.isTimeToEnd()) {
                    endQuietly();
                }
                FlowReplayTrace trace = context.pollTrace();
                if (trace == null) {
                    continue;
                }
                // Attaches the stack frames gathered for this trace and removes them from the
                // detail context.
                trace.convertToDetail(context.getRecordDetailContext().getAndRemoveTraceSpanStackFrames(trace.getTraceId()));
                byte[] bytes = Hessian2Serializer.serialize(trace);
                // For example, size 8 plus 4 plus 100 bytes gives 112. With maxFileSize 110 the
                // recording ends, and this trace and any still queued are not written, so the file
                // stays within the limit.
                long fileSize = context.getCurrentFileSize() + 4 + bytes.length;
                if (fileSize > context.getMaxFileSize()) {
                    endQuietly();
                    break;
                }
                // DataOutputStream writes the 4-byte length big-endian.
                out.writeInt(bytes.length);
                out.write(bytes);
                context.setCurrentFileSize(fileSize);
                traceCount++;
            }
        }
        return traceCount;
    }

    /**
     * end() throws once the recording is already over, e.g. after the stop endpoint ran. That case
     * is ignored here.
     */
    private void endQuietly() {
        try {
            RecordContextHolder.end();
        } catch (FlowReplayException e) {
            // 已经被停止
        }
    }
}
