/*
 * On ReplayStartEvent, a coordinator thread creates a fixed pool sized by the context and submits
 * one ReplayerThread per slot, two seconds apart. It waits on all of them and then marks the
 * replayers done on the context. Each worker takes traces from the context's queue until loading
 * is finished and the queue is empty. It skips masked traces, replays the rest through Replayer
 * and puts each result back on the context. ReplayEndEvent shuts the pool down and interrupts the
 * coordinator, and those interrupts end both loops.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayEndEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event.ReplayStartEvent;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.Replayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RemoteServiceFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpringMvcFlowReplaySpan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class ReplayTraceReplayer {

    private static final Logger log = LoggerFactory.getLogger(ReplayTraceReplayer.class);

    @Resource
    private Replayer replayer;

    /**
     * Volatile so the end listener sees the pool and thread set from other threads.
     */
    private volatile ExecutorService replayerThreadPool;
    private volatile Thread replayThread;

    @EventListener(ReplayStartEvent.class)
    public void replayStartEventListener(ReplayStartEvent event) {
        replayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ReplayContext context = ReplayContextHolder.getReplayContext();
                if (context == null) {
                    return;
                }
                int replayThreadPoolSize = context.getReplayThreadPoolSize();
                replayerThreadPool = Executors.newFixedThreadPool(replayThreadPoolSize,
                        new NamedThreadFactory("replay", true));
                try {
                    List<Future> futures = new ArrayList<>(replayThreadPoolSize);
                    // With size 3, workers start about 2, 4 and 6 seconds after the thread begins.
                    // An interrupt during a sleep stops submitting, and only workers already
                    // submitted are awaited.
                    for (int i = 0; i < replayThreadPoolSize; i++) {
                        try {
                            // 稍微间隔一下各个线程的启动时间
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        futures.add(replayerThreadPool.submit(new ReplayerThread(context)));
                    }
                    // A failed worker is only logged, so waiting continues for the rest.
                    for (Future it : futures) {
                        try {
                            log.debug("引流回归_开始等待回归结果_reportId_{}", context.getReportId());
                            it.get();
                        } catch (Exception e) {
                            log.error("引流回归_ReplayerThread_Future_get_error", e);
                        }
                    }
                } finally {
                    // In finally so the context learns the replayers are done even when submitting
                    // or waiting throws or is interrupted.
                    context.replayersDone();
                }
            }
        }, "DBThread-Replay-Replayer");
        replayThread.start();
    }

    @EventListener(ReplayEndEvent.class)
    public void replayEndEventListener(ReplayEndEvent event) {
        if (replayerThreadPool != null) {
            // shutdownNow interrupts running workers, which the loop below checks after each
            // trace.
            replayerThreadPool.shutdownNow();
        }
        if (replayThread != null) {
            replayThread.interrupt();
        }
    }

    private class ReplayerThread implements Runnable {

        private ReplayContext context;

        public ReplayerThread(ReplayContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                replay();
            } catch (Exception e) {
                log.error("引流回归_回归器线程异常_reportId_{}", context.getReportId(), e);
                // An error outside the per-trace catch ends the whole replay.
                ReplayContextHolder.forceEnd();
            }
        }

        private void replay() {
            // Keeps looping while more traces may still arrive; a null poll just retries the
            // check.
            while (!context.isTracesLoadFinished() || !context.isTraceQueueEmpty()) {
                try {
                    FlowReplayTrace trace = context.pollTrace();
                    if (trace == null) {
                        continue;
                    }
                    if (isMasked(trace)) {
                        // Masked traces are dropped without a result.
                        continue;
                    }
                    ReplayTraceResult traceResult = replayer.replay(trace);
                    context.putResult(traceResult);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    log.error("引流回归_单个用例回归异常_reportId_{}", context.getReportId(), t);
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }

        private boolean isMasked(FlowReplayTrace trace) {
            return isMaskedApiTrace(trace)
                    || ReplayContextHolder.isMaskedTraceIds(trace.getTraceId());
        }

        /**
         * The API name checked depends on the main span type: the best matching URI for Spring
         * MVC, the API name for remote services. Any other type is never masked by API.
         */
        private boolean isMaskedApiTrace(FlowReplayTrace trace) {
            FlowReplaySpan mainSpan = trace.getMainSpan();
            if (mainSpan instanceof SpringMvcFlowReplaySpan) {
                SpringMvcFlowReplaySpan springMvcFlowReplaySpan = ((SpringMvcFlowReplaySpan) mainSpan);
                return ReplayContextHolder.isMaskedApi(springMvcFlowReplaySpan.getSpringBestMatchingUri());
            } else if (mainSpan instanceof RemoteServiceFlowReplaySpan) {
                RemoteServiceFlowReplaySpan remoteServiceFlowReplaySpan = ((RemoteServiceFlowReplaySpan) mainSpan);
                return ReplayContextHolder.isMaskedApi(remoteServiceFlowReplaySpan.getApiName());
            } else {
                return false;
            }
        }
    }

}
