/*
 * Runs a predefined operating-system command chosen by key and streams each line of its standard
 * output to the client as a server-sent event whose data is a JSON object holding the line under
 * "execReuslt". invoke checks the key against ExecutableCommand, renderCommand fills in the
 * "${vmid}" placeholder with the value from JvmIdTool, and buildSseEmitter returns a Flux that
 * starts the process only when it is subscribed. Each subscription reads on the shared five-thread
 * pool, so at most five commands stream output at the same time.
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

/**
 * <b>用途：</b>提供端点（endpoint），以便触发预定义的命令，并以 SSE 形式逐行返回输出。
 */
@ControllerEndpoint(id = "dbexec")
public class ExecMvcEndpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecMvcEndpoint.class);

    /**
     * Core and maximum size are both 5 and the SynchronousQueue holds nothing, so a task submitted
     * while all five threads are busy is not queued but goes to the default rejection policy,
     * which throws RejectedExecutionException.
     */
    private static final ExecutorService es = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<>(),
            new NamedThreadFactory("dbexec"));

    @RequestMapping(method = RequestMethod.GET, produces = {"text/event-stream", "application/json"}, value = "/{commandKey}")
    public Flux<ServerSentEvent<String>> invoke(@PathVariable String commandKey) {
        if (StringUtils.isBlank(commandKey)) {
            throw new RuntimeException("commandKey 不能为 null");
        }
        // The command text always comes from ExecutableCommand, so the path variable only selects
        // among known entries and never becomes part of the command itself.
        if (!ExecutableCommand.contains(commandKey)) {
            throw new RuntimeException("非法的 commandKey");
        }
        return buildSseEmitter(ExecutableCommand.get(commandKey));
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private Flux<ServerSentEvent<String>> buildSseEmitter(ExecutableCommand executableCommand) {
        // Rendered once when the Flux is built, outside create, so every subscription to the
        // returned Flux runs the same command string.
        final String command = renderCommand(executableCommand);
        return Flux.<ServerSentEvent<String>>create(s -> {
            Process process;
            try {
                // Runtime.exec(String) splits the string on whitespace into program and arguments;
                // no shell interprets it.
                process = Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                LOGGER.error("", e);
                s.error(e);
                return;
            }
            // Lets a cancelled subscription kill the process even while the loop below is blocked
            // in readLine.
            s.onCancel(process::destroy);
            // Only standard output is read, decoded with the platform default charset.
            try(
                    InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                    LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader)) {
                String line;
                // Cancellation is checked before each read, so the loop stops between lines.
                while (!s.isCancelled() && (line = lineNumberReader.readLine()) != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("execReuslt", line);
                    s.next(ServerSentEvent.<String>builder().data(jsonObject.toString()).build());
                }
            } catch (Exception e) {
                LOGGER.error("", e);
                s.error(e);
                return;
            } finally {
                // Runs on every way out of the read loop: end of output, cancellation or a read
                // error.
                if (process != null) {
                    process.destroy();
                }
                s.complete();
            }
        }).subscribeOn(Schedulers.fromExecutor(es));
    }

    /**
     * String.replace substitutes every occurrence, so with a VM id of 4321 the template "x ${vmid}
     * ${vmid}" becomes "x 4321 4321".
     */
    private String renderCommand(ExecutableCommand commandEnum) {
        String command = commandEnum.getCommand();
        // 替换占位符
        command = command.replace("${vmid}", JvmIdTool.getVmId());
        return command;
    }

}
