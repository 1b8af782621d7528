/*
 * Reactive counterpart of the servlet devtools filter, with the same constructor checks and the
 * same two endpoints, /devtools/check and /devtools/restart. Each reply is a Mono from error()
 * that writes a JSON body. Requests on any other path go on through chain.filter. A restart
 * request drains the shared ClassPathChangedFilesContainer, sets the volatile in-progress flag and
 * calls requestRestart. The reply Mono completes only after requestRestart has finished as well.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import cn.com.belrezo.ext.autoconfigure.core.utils.ReactiveHttpRequestUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.boot.devtools.restart.Restarter;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 提供检测和触发热重启的rest接口（reactive版本）。
 */
public class BootDevToolsReactiveFilter implements WebFilter {

    /**
     * Fixed by the constructor; true only when no blocking check matched, leaving errorMsg null.
     */
    private boolean canHotRestart = false;
    private String errorMsg;

    // 标记是否已经触发了热重启
    private volatile boolean isHotRestarting = false;

    /**
     * Null when the container bean is absent; the constructor then leaves canHotRestart false, so
     * filter never dereferences it.
     */
    private ClassPathChangedFilesContainer classPathChangedFilesContainer;


    /**
     * First matching check wins, in the order jar mode, then the property set to exactly "false",
     * then devtools missing from the classpath or no container.
     */
    public BootDevToolsReactiveFilter(ApplicationContext applicationContext, ClassPathChangedFilesContainer classPathChangedFilesContainer) {
        this.classPathChangedFilesContainer = classPathChangedFilesContainer;
        // 1.检测并输出提示信息
        Environment environment = applicationContext.getEnvironment();

        if (SpringBootUtils.isJarInJarMode()) {
            // java -jar 模式下，jar中的class文件读取到的磁盘文件url属性都是jar中的文件路径，在这种模式中无法自动检测文件变动，无法使用热重启
            errorMsg = "检测到你的应用在java -jar模式下运行，该模式无法使用热重启功能，如需使用热重启，请在IDEA、Eclipse等IDE中直接运行";

        } else if ("false".equals(environment.getProperty("spring.devtools.restart.enabled"))) {
            errorMsg = "检测到你的应用配置了spring.devtools.restart.enabled=false，这表示禁用了开发时热重启功能；如需使用热重启，请移除该配置。（你可以放心移除该配置，这个配置只影响开发环境）";

        } else if (isDevToolsNotInClassPath() || classPathChangedFilesContainer == null) {
            errorMsg = "没有检测到spring-boot-devtools依赖(热重启依赖于之)，请检查您是否升级到了最新的Acme spring-boot-ext依赖，或者您是否排除了该依赖。";
        } else {
            // 满足热重启要求
            canHotRestart = true;
        }
    }

    /**
     * Builds every reply of both endpoints; "success" is always "true", and state is carried by
     * canHotRestart, hotRestarting and message.
     */
    public Mono<Void> error(String message, ServerHttpResponse response) {
        JSONObject json = new JSONObject();
        json.fluentPut("success", "true").fluentPut("canHotRestart", canHotRestart).fluentPut("hotRestarting", isHotRestarting).fluentPut("message", message);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON_UTF8);
        // Nothing is written until the returned Mono is subscribed, which happens because filter
        // returns it to the framework.
        return ReactiveHttpRequestUtils.write(response, json.toString());
    }


    /**
     * 判断spring-boot-devtools是否不存在于ClassPath中
     */
    private boolean isDevToolsNotInClassPath() {
        try {
            Class.forName("org.springframework.boot.devtools.restart.classloader.RestartClassLoader");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // The path is taken relative to the application, so a context path does not stop these
        // endpoints from matching.
        String uri = exchange.getRequest().getPath().pathWithinApplication().value();


        if (uri.equals("/devtools/check")) {
            if (!canHotRestart) {
                return error(errorMsg, exchange.getResponse());
            }
            if (isHotRestarting) {
                return error("正在热重启中,请稍候...", exchange.getResponse());
            }

            return error("检测到当前应用支持热重启, 如需要热重启，请点击下面的按钮", exchange.getResponse());

        } else if (uri.equals("/devtools/restart")) {
            if (!canHotRestart) {
                return error(errorMsg, exchange.getResponse());
            }
            if (isHotRestarting) {
                return error("正在热重启中,请稍候...", exchange.getResponse());
            }
            // 检测是否有class文件变动
            Set<?> changedFilesSet = classPathChangedFilesContainer.getChangedFilesAndClear();
            URL[] scanUrls = Restarter.getInstance().getInitialUrls();
            // ArrayUtils.isEmpty counts null as empty. A restart is refused only when nothing
            // changed and the Restarter has initial URLs.
            if (changedFilesSet.isEmpty() && !ArrayUtils.isEmpty(scanUrls)) {
                // 没有捕捉到class文件变动 并且 要热重启的文件夹路径不是空的 ，直接返回，不执行热重启，即使触发了热重启，因为类没有变化，也加载不了新类，页面上显示热重启的结果也不符合预期，因此不执行热重启。
                // 因为spring.devtools设置的监听的classpath文件夹路径不是空的，只有文件夹路径不是空的情况下，才有可能触发热重启。
                return error("<span style='font-size:20px;'>没有类发生变动，不需要热重启</span><br/>(如果你修改了java代码，在IDEA中需要先手动点击菜单【Build -> Build Project】触发编译代码;<br/>在Eclipse中则只需保存代码即可自动触发编译代码;<br/>代码编译完成后再到这里重启)", exchange.getResponse());
            }
            // Set before the reply is built, so that reply already reports hotRestarting as true.
            isHotRestarting = true;
            // runAsync starts requestRestart on the common fork-join pool as soon as this
            // expression is evaluated, not on subscription. It may therefore overlap with writing
            // the reply, and then() makes the returned Mono finish only after both are done.
            return error("成功请求热重启，开始执行，请关注IDE控制台。", exchange.getResponse()).then(Mono.fromFuture(CompletableFuture.runAsync(()->{
                classPathChangedFilesContainer.requestRestart(changedFilesSet);
            })));
        }
        return chain.filter(exchange);
    }
}
