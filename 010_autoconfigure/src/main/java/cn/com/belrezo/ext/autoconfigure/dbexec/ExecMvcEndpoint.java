/*
 * Serves GET /dbexec/{commandKey} as an actuator endpoint that runs a command chosen from
 * ExecutableCommand and streams its output as server-sent events. invoke checks the key.
 * buildSseEmitter then renders the command text and passes it, with a new emitter, to execute.
 * execute runs the command on the shared pool, sends each line of standard output as a JSON event,
 * then destroys the process and completes the emitter. The emitter is returned at once, so the
 * HTTP response stays open while a pool thread writes to it.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.mvc.AbstractNamedMvcEndpoint;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 执行预定义命令并以 SSE 方式推送输出的 endpoint。
 *
 */
public class ExecMvcEndpoint extends AbstractNamedMvcEndpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecMvcEndpoint.class);

    /**
     * Emitter timeout in milliseconds: 20 * 1000 = 20 seconds for the whole stream.
     */
    private static final long SSE_TIMEOUT = 20 * 1000L;
    /**
     * Fixed at five threads with a SynchronousQueue, so no task waits in a queue: a sixth
     * concurrent request makes execute throw RejectedExecutionException, which buildSseEmitter
     * turns into an error completion.
     */
    private static final ExecutorService es = new ThreadPoolExecutor(5, 5,
            0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<>());

    public ExecMvcEndpoint() {
        // id 为 dbexec，路径为 /dbexec，默认开启
        super("dbexec", "/dbexec", true);
    }

    @RequestMapping(method = RequestMethod.GET,
            produces = {"application/vnd.spring-boot.actuator.v1+json", MediaType.APPLICATION_JSON_VALUE},
            value = "/{commandKey}")
    public SseEmitter invoke(@PathVariable String commandKey) {
        if (StringUtils.isBlank(commandKey)) {
            throw new RuntimeException("commandKey 不能为 null");
        }

        // Only keys known to ExecutableCommand pass, so the path variable selects a predefined
        // command rather than supplying command text.
        if (!ExecutableCommand.contains(commandKey)) {
            throw new RuntimeException("非法的 commandKey");
        }

        ExecutableCommand executableCommand = ExecutableCommand.get(commandKey);

        return buildSseEmitter(executableCommand);
    }

    private void execute(SseEmitter sseEmitter, String command) {
        es.execute(new Runnable() {
            @Override
            public void run() {
                process();
            }

            private void process() {
                Process process;
                try {
                    // Runtime.exec(String) splits the text on whitespace and starts the program
                    // directly, without a shell; only the process's standard output is read below.
                    process = Runtime.getRuntime().exec(command);
                } catch (IOException e) {
                    LOGGER.error("", e);
                    sseEmitter.completeWithError(e);
                    return; // 直接返回
                }


                try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                     LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader);) {

                    String line = null;
                    while ((line = lineNumberReader.readLine()) != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("execReuslt", line);
                        // Each output line becomes one event whose body is a JSON object with the
                        // line under the key execReuslt.
                        sseEmitter.send(jsonObject.toString(), MediaType.APPLICATION_JSON_UTF8);
                    }

                } catch (Exception e) {
                    LOGGER.error("", e);
                    sseEmitter.completeWithError(e);
                    return;
                } finally {
                    // Runs on every exit from the try, including the error return, so the process
                    // is destroyed even when reading or sending fails.
                    if (process != null) {
                        process.destroy();
                    }
                    sseEmitter.complete();
                }
            }
        });
    }

    private SseEmitter buildSseEmitter(ExecutableCommand executableCommand) {

        SseEmitter sseEmitter = new SseEmitter(SSE_TIMEOUT);
        String command = renderCommand(executableCommand);

        // execute only submits the task, so this catch covers a rejected submission, not failures
        // while the command runs.
        try {
            execute(sseEmitter, command);
        } catch (Exception e) {
            LOGGER.error("", e);
            sseEmitter.completeWithError(e);
        }

        return sseEmitter;
    }

    private String renderCommand(ExecutableCommand commandEnum) {
        String command = commandEnum.getCommand();

        // 解析占位符
        command = command.replace("${vmid}", JvmIdTool.getVmId());
        return command;
    }
}
