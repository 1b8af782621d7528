/*
 * Exposes an actuator controller endpoint that runs a whitelisted shell command and streams its
 * standard output to the client as server-sent events. invoke checks the key against
 * ExecutableCommand, renderCommand substitutes the JVM id into the command text, and
 * buildSseEmitter returns a Flux that starts the process only when subscribed. The blocking read
 * of the process output runs on a five-thread pool.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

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
import org.springframework.boot.actuate.endpoint.web.annotation.ControllerEndpoint;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

@ControllerEndpoint(id = "dbexec")
public class ExecMvcEndpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecMvcEndpoint.class);

    private static final ExecutorService es =
            new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<>(),
                    new NamedThreadFactory("dbexec"));

    @RequestMapping(method = RequestMethod.GET, produces = {"text/event-stream", "application/json"}, value = "/{commandKey}")
    public Flux<ServerSentEvent<String>> invoke(@PathVariable String commandKey) {
        if (StringUtils.isBlank(commandKey)) {
            throw new RuntimeException("commandKey 不能为 null");
        }

        // Keys outside ExecutableCommand are rejected, so only its predefined commands can run.
        if (!ExecutableCommand.contains(commandKey)) {
            throw new RuntimeException("非法的 commandKey");
        }

        return buildSseEmitter(ExecutableCommand.get(commandKey));
    }

    private Flux<ServerSentEvent<String>> buildSseEmitter(ExecutableCommand executableCommand) {
        String command = renderCommand(executableCommand);
        // The callback runs once per subscription, so each subscriber gets its own process,
        // started on a pool thread because subscribeOn moves the callback there.
        return Flux.<ServerSentEvent<String>>create(s -> {
            Process process;
            try {
                process = Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                LOGGER.error("", e);
                s.error(e);
                return;
            }
            // If the client cancels, the process is killed, which closes its output so that a
            // readLine blocked on it returns or fails.
            s.onCancel(process::destroy);
            // each output line of the command is pushed as one SSE event
            try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                 LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader)) {
                String line;
                // Only standard output is read, and each event's data is a JSON object holding the
                // line under the key execReuslt.
                while (!s.isCancelled() && (line = lineNumberReader.readLine()) != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("execReuslt", line);
                    s.next(ServerSentEvent.<String>builder().data(jsonObject.toString()).build());
                }
            } catch (Exception e) {
                LOGGER.error("", e);
                s.error(e);
            } finally {
                // The process is destroyed and the stream completed on every exit path, including
                // the end of output and read errors.
                if (process != null) {
                    process.destroy();
                }
                s.complete();
            }
        }).subscribeOn(Schedulers.fromExecutor(es));
    }

    private String renderCommand(ExecutableCommand commandEnum) {
        String command = commandEnum.getCommand();
        // Replaces every ${vmid} placeholder, so a template may use it any number of times or not
        // at all.
        command = command.replace("${vmid}", JvmIdTool.getVmId());
        return command;
    }
}
