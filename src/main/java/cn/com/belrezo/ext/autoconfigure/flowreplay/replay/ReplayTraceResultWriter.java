/*
 * When a replay starts, launches one background thread that drains per-case results from the
 * replay context. It writes each case summary as one JSON line to a file named by report id and
 * also keeps the summaries in memory. When the replayers are done and the queue is empty, it ends
 * the replay through ReplayContextHolder. It then stores the built ReplayResult on the context,
 * where the result endpoint picks it up.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayStartEvent;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * 回归开始后取出各用例的结果, 每条一行JSON写入结果文件; 回归器都结束后结束回归并生成回归结果
 */
public class ReplayTraceResultWriter {

    private static final Logger log = LoggerFactory.getLogger(ReplayTraceResultWriter.class);

    @Resource
    private ReplayResultBuilder replayResultBuilder;

    @EventListener(ReplayStartEvent.class)
    public void replayStartEventListener(ReplayStartEvent event) {
        // No context means no replay is running, so the event is ignored and no writer thread
        // starts.
        final ReplayContext context = ReplayContextHolder.getReplayContext();
        if (context == null) {
            return;
        }
        // A separate thread lets the event listener return at once while results keep arriving for
        // the whole run.
        new Thread(() -> {
            // The path depends only on reportId. FileOutputStream truncates an existing file, so
            // rerunning a report id replaces its earlier results.
            File file = new File("/data/flowreplay/replay_result_" + context.getReportId());
            List<Map<String, Object>> summaries = new ArrayList<>();
            // A write failure is logged but does not stop the steps below. The replay is still
            // ended and a result built from the summaries collected so far.
            try {
                writeResults(context, file, summaries);
            } catch (Exception e) {
                log.error("引流回归_结果写入异常_reportId_{}", context.getReportId(), e);
            }
            try {
                ReplayContextHolder.end();
            } catch (FlowReplayException e) {
                // 已经被停止
            }
            // 结束后时钟已复原, 结果的结束时间是真实时间
            context.setReplayResult(replayResultBuilder.build(context, file, summaries));
        }, "DBThread-Replay-写入结果").start();
    }

    private void writeResults(ReplayContext context, File file, List<Map<String, Object>> summaries) throws IOException, InterruptedException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Keeps polling while replayers are still running or results remain queued. A result
            // queued just before the replayers finish is still written, because emptiness is
            // checked after the done flag.
            while (!context.isReplayersDone() || !context.isResultQueueEmpty()) {
                ReplayTraceResult traceResult = context.pollResult();
                // A null poll means nothing was available this time, and the loop tries again.
                if (traceResult == null) {
                    continue;
                }
                Map<String, Object> summary = replayResultBuilder.buildTraceSummary(traceResult);
                summaries.add(summary);
                // One JSON object per line, so the file can be read line by line.
                writer.write(JSON.toJSONString(summary));
                writer.write('\n');
            }
        }
    }
}
