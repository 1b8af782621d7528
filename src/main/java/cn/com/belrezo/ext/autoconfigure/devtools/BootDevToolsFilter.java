/*
 * Serves two developer endpoints, /devtools/check and /devtools/restart, and passes every other
 * request down the filter chain. The constructor decides once whether hot restart is possible and,
 * if not, stores the reason to show. doFilter uses that decision and the volatile in-progress flag
 * to pick a reply. A restart request drains the changed-file set from the shared
 * ClassPathChangedFilesContainer and hands it to requestRestart. Nothing in this class clears the
 * flag again, so from then on both endpoints only answer with the wait message.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import cn.com.talrevex.boot.utils.RequestUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.boot.devtools.restart.Restarter;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * 提供检测和触发热重启的rest接口。
 */
public class BootDevToolsFilter implements Filter {

    /**
     * Written only in the constructor; it is true only when none of the three blocking checks
     * matched, and in that case errorMsg stays null.
     */
    private boolean canHotRestart = false;
    private String errorMsg;

    // 标记是否已经触发了热重启
    private volatile boolean isHotRestarting = false;

    /**
     * May be null when no container bean exists; a null container makes canHotRestart false, so
     * doFilter reaches this field only after that check passes.
     */
    private ClassPathChangedFilesContainer classPathChangedFilesContainer;

    /**
     * The checks run in order and the first match wins: an app started with java -jar gets the
     * jar-mode message even if the restart property is also "false". Only the exact value "false"
     * blocks; an absent or any other value passes on to the classpath check.
     */
    public BootDevToolsFilter(ApplicationContext applicationContext, ClassPathChangedFilesContainer classPathChangedFilesContainer) {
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

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = RequestUtils.getRequestPath(request);
        // Exact string comparison, so a path such as "/devtools/check/" matches neither branch and
        // falls through to the chain.
        if (uri.equals("/devtools/check")) {
            // Both endpoints test availability before the in-progress flag, so an app that cannot
            // restart never reports a restart as running.
            if (!canHotRestart) {
                error(errorMsg, response);
                return;
            }
            if (isHotRestarting) {
                error("正在热重启中,请稍候...", response);
                return;
            }

            error("检测到当前应用支持热重启, 如需要热重启，请点击下面的按钮", response);
            return;

        } else if (uri.equals("/devtools/restart")) {
            if (!canHotRestart) {
                error(errorMsg, response);
                return;
            }
            if (isHotRestarting) {
                error("正在热重启中,请稍候...", response);
                return;
            }
            // 检测是否有class文件变动
            Set<?> changedFilesSet = classPathChangedFilesContainer.getChangedFilesAndClear();
            URL[] scanUrls = Restarter.getInstance().getInitialUrls();
            // ArrayUtils.isEmpty treats null as empty. The restart is skipped only when no files
            // changed and the Restarter has initial URLs; with no initial URLs it goes ahead even
            // with an empty change set.
            if (changedFilesSet.isEmpty() && !ArrayUtils.isEmpty(scanUrls)) {
                // 没有捕捉到class文件变动 并且 要热重启的文件夹路径不是空的 ，直接返回，不执行热重启，即使触发了热重启，因为类没有变化，也加载不了新类，页面上显示热重启的结果也不符合预期，因此不执行热重启。
                // 因为spring.devtools设置的监听的classpath文件夹路径不是空的，只有文件夹路径不是空的情况下，才有可能触发热重启。
                error("<span style='font-size:20px;'>没有类发生变动，不需要热重启</span><br/>(如果你修改了java代码，在IDEA中需要先手动点击菜单【Build -> Build Project】触发编译代码;<br/>在Eclipse中则只需保存代码即可自动触发编译代码;<br/>代码编译完成后再到这里重启)", response);
                return;
            }
            // Set before the reply is built, so the reply's hotRestarting field already reads
            // true.
            isHotRestarting = true;
            error("成功请求热重启，开始执行，请关注IDE控制台。", response);
            // error() has already flushed and closed the writer, so the client gets its answer
            // before the restart is requested.
            classPathChangedFilesContainer.requestRestart(changedFilesSet);
            return;
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Despite its name, this writes every reply of both endpoints, successful ones included.
     * "success" is always the string "true", so clients tell the states apart by canHotRestart,
     * hotRestarting and the message.
     */
    public void error(String message, HttpServletResponse response) throws IOException {
        JSONObject json = new JSONObject();
        json.fluentPut("success", "true").fluentPut("canHotRestart", canHotRestart).fluentPut("hotRestarting", isHotRestarting).fluentPut("message", message);
        response.setContentType("application/json;charset=UTF8");
        response.getWriter().write(json.toString());
        response.getWriter().flush();
        // Closing the writer ends the response; doFilter returns right after each call without
        // invoking the chain.
        response.getWriter().close();
    }

    @Override
    public void destroy() {
    }

    /**
     * 判断spring-boot-devtools是否不存在于ClassPath中
     */
    private boolean isDevToolsNotInClassPath() {
        try {
            // Loading by name turns a missing devtools jar into a ClassNotFoundException, which
            // becomes the "not in classpath" answer.
            Class.forName("org.springframework.boot.devtools.restart.classloader.RestartClassLoader");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

}
