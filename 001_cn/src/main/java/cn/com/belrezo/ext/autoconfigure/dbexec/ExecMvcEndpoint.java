/*
 * Serves GET /dbexec/{commandKey} by looking the key up in ExecutableCommand and putting this
 * JVM's process id into that command's text. The command then runs as an OS process on a shared
 * five-thread pool. Each line the process prints goes to the caller as a server-sent event
 * carrying a JSON object. The request thread returns the emitter at once, and a pool thread writes
 * to it and completes it later.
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

public class ExecMvcEndpoint extends AbstractNamedMvcEndpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecMvcEndpoint.class);

    // sse 超时毫秒值  20 秒
    private final static long SSE_TIMEOUT = 1000 * 20;


    /**
     * There are exactly five threads, and a SynchronousQueue holds no waiting tasks. A sixth
     * concurrent request therefore makes execute throw RejectedExecutionException under the
     * default abort policy, and buildSseEmitter turns that into an errored emitter.
     */
    private static final ExecutorService es = new ThreadPoolExecutor(
            5, 5,
            0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>()
    );

    public ExecMvcEndpoint() {
        // Registers the endpoint under the id "dbexec" and the path "/dbexec"; the third argument
        // marks it sensitive.
        super("dbexec", "/dbexec", true);
    }

    @RequestMapping(method = {RequestMethod.GET}, produces = {"application/vnd.spring-boot.actuator.v1+json",
            "application/json"}, value = "/{commandKey}")
    public SseEmitter invoke(@PathVariable String commandKey) {
        if (StringUtils.isBlank(commandKey)) {
            throw new RuntimeException("commandKey 不能为 null");
        }
        // Only keys defined in ExecutableCommand pass, so the process that runs is one of its
        // fixed templates.
        if (!ExecutableCommand.contains(commandKey)) {
            throw new RuntimeException("非法的 commandKey");
        }
        return buildSseEmitter(ExecutableCommand.get(commandKey));
    }

    private void execute(SseEmitter sseEmitter, String command) {
        es.execute(new Runnable() {
            @Override
            public void run() {
                process();
            }

            private void process() {
                Process process = null;
                InputStreamReader inputStreamReader = null;
                LineNumberReader lineNumberReader = null;
                try {
                    // Runtime.exec(String) splits the command on whitespace, so "jstat -gc 12345
                    // 1000 10" becomes five arguments; only standard output is read afterwards.
                    process = Runtime.getRuntime().exec(command);
                    inputStreamReader = new InputStreamReader(process.getInputStream());
                    lineNumberReader = new LineNumberReader(inputStreamReader);
                    String line;
                    // Each line becomes its own event as soon as it is read, so the client sees
                    // samples while the process is still running.
                    while ((line = lineNumberReader.readLine()) != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("execReuslt", line);
                        sseEmitter.send(jsonObject.toString(), MediaType.APPLICATION_JSON_UTF8);
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                    sseEmitter.completeWithError(e);
                    return;
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                    if (inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (lineNumberReader != null) {
                        try {
                            lineNumberReader.close();
                        } catch (IOException e) {
                        }
                    }
                    sseEmitter.complete();
                }
            }
        });
    }

    private SseEmitter buildSseEmitter(ExecutableCommand executableCommand) {
        // The 20 000 ms timeout bounds how long the client stream stays open; sampled jstat
        // commands run for about 10 s, which fits inside it.
        SseEmitter sseEmitter = new SseEmitter(SSE_TIMEOUT);
        String command = renderCommand(executableCommand);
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
        // For example, with process id 12345, "jstat -gc ${vmid} 1000 10" becomes "jstat -gc 12345
        // 1000 10".
        command = command.replace("${vmid}", JvmIdTool.getVmId());
        return command;
    }

}
