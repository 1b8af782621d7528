/*
 * Servlet filter that answers two devtools URLs itself and passes every other request down the
 * chain. The constructor decides once whether a hot restart is possible and, if not, stores the
 * reason. /devtools/check reports that state. /devtools/restart takes the changed files from
 * ClassPathChangedFilesContainer and asks it to restart when there is something to reload. All
 * replies go through error, which writes a JSON body whatever the outcome, and isHotRestarting is
 * shared across request threads so that a restart in progress turns away further ones.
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

public class BootDevToolsFilter implements Filter {

    /**
     * Set only in the constructor; when false, errorMsg holds the reason and both devtools URLs
     * reply with it.
     */
    private boolean canHotRestart = false;
    private String errorMsg;
    /**
     * volatile so a flag set by one request thread is seen by later ones; once true, both URLs
     * answer that a restart is in progress.
     */
    private volatile boolean isHotRestarting = false;
    private ClassPathChangedFilesContainer classPathChangedFilesContainer;

    public BootDevToolsFilter(ApplicationContext applicationContext,
                              ClassPathChangedFilesContainer classPathChangedFilesContainer) {

        this.classPathChangedFilesContainer = classPathChangedFilesContainer;

        Environment environment = applicationContext.getEnvironment();

        // Checks run in order and the first match wins: jar mode, then the restart property, then
        // a missing devtools class or container. Only the exact string "false" disables restart
        // through the property.
        if (SpringBootUtils.isJarInJarMode()) {
            // java -jar 模式下无法使用热重启
            errorMsg = "检测到你的应用在java -jar模式下运行，该模式无法使用热重启功能，如需使用热重启，请在IDEA、Eclipse等IDE中直接运行";
        } else if ("false".equals(environment.getProperty("spring.devtools.restart.enabled"))) {
            // 说明你禁用了热重启啊...
            errorMsg = "检测到你的应用配置了spring.devtools.restart.enabled=false，这表示禁用了开发时热重启功能；如需使用热重启，请移除该配置。（你可以放心移除该配置，这个配置只影响开发环境）";
        } else if (isDevToolsNotInClassPath() || classPathChangedFilesContainer == null) {
            // 缺少 devtools 依赖或没有变更文件容器
            errorMsg = "没有检测到spring-boot-devtools依赖(热重启依赖于之)，请检查您是否升级到了最新的Acme spring-boot-ext依赖，或者您是否排除了该依赖。";
        } else {
            // 其他情况均为正常
            canHotRestart = true;
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = RequestUtils.getRequestPath(request);
        if (uri.equals("/devtools/check")) {
            if (!canHotRestart) {
                error(errorMsg, response);
            } else {
                //正在热重启中
                if (isHotRestarting) {
                    error("正在热重启中,请稍候...", response);
                } else {
                    error("检测到当前应用支持热重启, 如需要热重启，请点击下面的按钮", response);
                }
            }
        } else if (uri.equals("/devtools/restart")) {
            if (!canHotRestart) {
                error(errorMsg, response);
            } else {
                //正在热重启中
                if (isHotRestarting) {
                    error("正在热重启中,请稍候...", response);
                } else {
                    // Fetching clears the container, so a later request sees only changes made
                    // after this one.
                    Set<?> changedFilesSet = classPathChangedFilesContainer.getChangedFilesAndClear();
                    URL[] scanUrls = Restarter.getInstance().getInitialUrls();
                    // Skips the restart only when nothing changed and devtools reports initial
                    // URLs; with a null or empty URL array the restart goes ahead even with no
                    // changed files.
                    if (changedFilesSet.isEmpty() && !ArrayUtils.isEmpty(scanUrls)) {
                        error("<span style='font-size:20px;'>没有类发生变动，不需要热重启</span><br/>(如果你修改了java代码，在IDEA中需要先手动点击菜单【Build -> Build Project】触发编译代码;<br/>在Eclipse中则只需保存代码即可自动触发编译代码;<br/>代码编译完成后再到这里重启)", response);
                    } else {
                        // The flag is set and the reply written and closed before requestRestart
                        // is called, so the client already has its answer.
                        isHotRestarting = true;
                        error("成功请求热重启，开始执行，请关注IDE控制台。", response);
                        classPathChangedFilesContainer.requestRestart(changedFilesSet);
                    }
                }
            }
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Builds every reply, not only failures: success is always the string "true", and
     * canHotRestart and hotRestarting carry the actual state.
     */
    public void error(String message, HttpServletResponse response) throws IOException {
        JSONObject json = new JSONObject();
        json.fluentPut("success", "true")
                .fluentPut("canHotRestart", canHotRestart)
                .fluentPut("hotRestarting", isHotRestarting)
                .fluentPut("message", message);
        response.setContentType("application/json;charset=UTF8");
        response.getWriter().write(json.toString());
        response.getWriter().flush();
        // Closing the writer ends the response, so nothing written after this call reaches the
        // client.
        response.getWriter().close();
    }

    @Override
    public void destroy() {
    }


    private boolean isDevToolsNotInClassPath() {
        try {
            // Looks up a devtools restart class by name; if it is absent, the dependency is not on
            // the classpath.
            Class.forName("org.springframework.boot.devtools.restart.classloader.RestartClassLoader");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }
}
