/*
 * Exposes an actuator web endpoint that starts an async-profiler run for a named event and
 * immediately returns the path of the HTML report the run will write. A request first checks that
 * the configured profiler script exists and that the event maps to an AsyncProfilerCommand. exec
 * then fills that command's template and launches it on a small background pool without waiting
 * for it to finish.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.web.annotation.RestControllerEndpoint;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * AsyncProfiler
 */
@RestControllerEndpoint(id = "async-profiler")
public class AsyncProfilerEndpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncProfilerEndpoint.class);

    private static final String PROFILER_FILE_PATH = "/tmp/%s-%s-profiler.html";

    /**
     * Five fixed threads behind a SynchronousQueue, with no rejection handler given: a submission
     * made while all five threads are busy is rejected with RejectedExecutionException instead of
     * being queued.
     */
    private static final ExecutorService es =
            new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<>(),
                    new NamedThreadFactory("async-profiler"));

    @Resource
    private TalrevexExtExecProperties talrevexExtExecProperties;

    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/{event}")
    public String invoke(@PathVariable String event) {
        File profilerShFile = new File(talrevexExtExecProperties.getAsyncProfilerCommand());
        // This is checked before the event, so an instance without the script rejects every event
        // with the same message.
        if (!profilerShFile.exists()) {
            throw new RuntimeException("当前实例暂不支持调用async-profiler, 请将基础镜像修改成【harbor.example/library/base-jdk8:v1.0】");
        }

        if (StringUtils.isBlank(event)) {
            throw new RuntimeException("event 不能为 null");
        }

        AsyncProfilerCommand asyncProfilerCommand = AsyncProfilerCommand.get(event);
        if (asyncProfilerCommand == null) {
            throw new RuntimeException("非法的 event");
        }

        return exec(asyncProfilerCommand);
    }

    private String exec(AsyncProfilerCommand asyncProfilerCommand) {
        // The current millisecond timestamp followed by the command key, so runs of different
        // events get different files and repeated runs differ by time.
        String profilerFilePath = String.format(PROFILER_FILE_PATH, System.currentTimeMillis(), asyncProfilerCommand.getCommandKey());
        // The command template receives three arguments in this order: the script path, the report
        // path and the JVM id from JvmIdTool.
        String command = String.format(asyncProfilerCommand.getCommand(), talrevexExtExecProperties.getAsyncProfilerCommand(), profilerFilePath, JvmIdTool.getVmId());

        es.submit(() -> {
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                LOGGER.error("async-profiler exec error, command={}", command, e);
            }
        });

        // Returned before the process has run, so the report file may not exist yet when the
        // caller receives this path.
        return profilerFilePath;
    }
}
