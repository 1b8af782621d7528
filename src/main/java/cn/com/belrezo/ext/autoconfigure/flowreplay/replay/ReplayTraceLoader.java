/*
 * On ReplayStartEvent, streams the recorded trace file into the replay context on its own thread.
 * The file is downloaded and read as length-prefixed Hessian2 records, and each trace is put on
 * the context's queue; loading is then marked finished. A failure ends the whole replay through
 * forceEnd. ReplayEndEvent interrupts the thread so it stops between records.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayFileComponent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayEndEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayStartEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.serializer.Hessian2Serializer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class ReplayTraceLoader {

    private static final Logger log = LoggerFactory.getLogger(ReplayTraceLoader.class);

    @Resource
    private FlowReplayFileComponent flowReplayFileComponent;
    /**
     * Kept so the end listener can interrupt the loader.
     */
    private volatile Thread usecaseSetLoadThread = null;

    @EventListener(ReplayStartEvent.class)
    public void replayStartEventListener(ReplayStartEvent event) {
        usecaseSetLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ReplayContext context = ReplayContextHolder.getReplayContext();
                if (context == null) {
                    return;
                }
                try {
                    loadUsecaseSet(context);
                    // Also reached after an early return or an interrupt break, so replayers stop
                    // waiting for more traces.
                    context.tracesLoadFinish();
                } catch (Exception e) {
                    log.error("引流回归_用例集加载异常_reportId_{}", context.getReportId(), e);
                    // forceEnd also marks loading finished, so replayer loops can exit.
                    ReplayContextHolder.forceEnd();
                }
            }
        }, "DBThread-Replay-加载用例集");
        usecaseSetLoadThread.start();
    }

    @EventListener(ReplayEndEvent.class)
    public void replayEndEventListener(ReplayEndEvent event) {
        if (usecaseSetLoadThread != null) {
            usecaseSetLoadThread.interrupt();
        }
    }

    private void loadUsecaseSet(ReplayContext context) throws IOException {
        String localReplayPath = flowReplayFileComponent.download(context.getUsecaseSetUrl(), "/data/flowreplay/");
        File file = new File(localReplayPath);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 跳过文件头的8个字节
            raf.skipBytes(8);
            // Each record is a 4-byte big-endian length followed by that many bytes; a length of
            // 300 moves the pointer 304 bytes.
            while (raf.getFilePointer() < raf.length()) {
                // Stops reading once the replay has ended.
                if (!ReplayContextHolder.isReplaying()) {
                    return;
                }
                int length = raf.readInt();
                byte[] traceBytes = new byte[length];
                for (int i = 0; i < length; i++) {
                    byte b = raf.readByte();
                    traceBytes[i] = b;
                }
                FlowReplayTrace trace = (FlowReplayTrace) Hessian2Serializer.deserialize(traceBytes);
                try {
                    // putTrace can throw InterruptedException; the flag is restored so the check
                    // below ends the loop.
                    context.putTrace(trace);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
    }

}
