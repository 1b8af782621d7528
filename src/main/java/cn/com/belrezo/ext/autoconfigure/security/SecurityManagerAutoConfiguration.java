/*
 * Installs a JVM-wide security manager once the Spring context is refreshed, on every OS except
 * Windows and at most once per listener. Most permission checks are let through. Only shell
 * commands outside a whitelist, exact execute file actions and a small set of permission names
 * reach the base class's checks. `init` builds the whitelist from fixed commands, the async
 * profiler command and a configured comma-separated list minus dangerous shells. A thread-local
 * guard skips nested checks raised while a check is already running on the same thread.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;
import cn.com.belrezo.ext.autoconfigure.dbexec.TalrevexExtExecProperties;

import java.io.FilePermission;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LoggingPermission;

import javax.annotation.PostConstruct;
import javax.security.auth.AuthPermission;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

/**
 * 类似tcpwrapper的shell拦截工具类<br>
 *
 */
//<editor-fold desc="SecurityManager" required="" defaultstate="">
@Configuration
@ConditionalOnProperty(name = "talrevex.securitymanager.enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties({SecurityProperties.class, TalrevexExtExecProperties.class})
public class SecurityManagerAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(SecurityManagerAutoConfiguration.class);

    // Spring runs lower `Ordered` values first, so this listener runs ahead of default-ordered
    // listeners for the same `ContextRefreshedEvent`.
    public static final int ORDER_OF_CONTEXT_REFRESHED_EVENT = -10;

    // Static and shared by every instance; a permission whose name is in this set is passed on to
    // the base class's check instead of being allowed.
    static Set<String> forbiddenPermNames = new HashSet<String>(10);

    @Autowired
    private SecurityProperties securityProperties;

    @Autowired
    private TalrevexExtExecProperties talrevexExtExecProperties;

    // Filled once by `init` and read by `CustomSecurityManager` on every `checkExec`; entries are
    // matched against the command as a whole, case-sensitive string.
    private Set<String> whiteShells = new HashSet<String>();

    static {
        forbiddenPermNames.add("queuePrintJob");
        // In unit test mode `setIO` and `setSecurityManager` stay out of the set, so those runtime
        // permissions pass unchecked.
        if (!SpringBootUtils.isUnitTestMode()) {
            forbiddenPermNames.add("setIO");
            forbiddenPermNames.add("setSecurityManager");
        }
    }

    @PostConstruct
    public void init() {
        // The command is matched exactly as passed, so `id` and each full path to it are listed
        // separately.
        whiteShells.addAll(Arrays.asList("/usr/bin/id", "/bin/id", "id", "/usr/xpg4/bin/id", "setsid", "jstat", "jmap"));
        String asyncProfilerCommand = talrevexExtExecProperties.getAsyncProfilerCommand();
        // A blank profiler command is ignored, so no empty entry is whitelisted.
        if (StringUtils.isNotBlank(asyncProfilerCommand)) {
            whiteShells.add(asyncProfilerCommand);
        }
        // Compared whole and ignoring case, so a configured `Bash` is excluded just like `bash`.
        String[] forbiddenShells = {"sh", "bash", "source", "exec", "fork"};
        String extWhiteShellListStr = securityProperties.getWhiteShellList();
        // Commons Lang returns null for a null property, which ends `init` early, and an empty
        // array for an empty string. Adjacent commas collapse and no trimming happens, so `"jstat,
        // jmap"` adds `" jmap"` with its leading space.
        String[] extWhiteShellListArray = StringUtils.split(extWhiteShellListStr, ',');
        if (extWhiteShellListArray == null) {
            return;
        }
        for (String shell : extWhiteShellListArray) {
            if (isForbiddenShell(shell, forbiddenShells)) {
                logger.warn("你设置的shell白名单(talrevex.securitymanager.whiteShellList)中包含过于危险的shell：`{}`, 已排除.", shell);
            } else {
                whiteShells.add(shell);
            }
        }
    }

    private boolean isForbiddenShell(String shell, String[] forbiddenShells) {
        for (String forbiddenShell : forbiddenShells) {
            if (forbiddenShell.equalsIgnoreCase(shell)) {
                return true;
            }
        }
        return false;
    }

    private static boolean conditionalOnMissingClass(String... classNames) {
        boolean existsOne = false;
        for (String className : classNames) {
            try {
                Class.forName(className);
                existsOne = true;
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return !existsOne;
    }

    // The listener is an inner class, so it carries this configuration and, through it, the
    // `whiteShells` filled in `init`.
    @Bean
    public TalrevexSecurityManagerConfiguarApplicationListener talrevexSecurityManagerConfiguarApplicationListener() {
        return new TalrevexSecurityManagerConfiguarApplicationListener();
    }

    // A guard for `checkPermission`: when `acquire` returns false, the caller skips the check
    // instead of recursing into it.
    interface CircularityLock {
        boolean acquire();

        void release();

        enum Inactive implements CircularityLock {
            INSTANCE;

            @Override
            public boolean acquire() {
                return true;
            }

            @Override
            public void release() {
            }
        }

        /**
         * Per thread, a null value means not held. A second `acquire` on the same thread before
         * `release` returns false, while other threads are unaffected.
         */
        class Default extends ThreadLocal<Boolean> implements CircularityLock {
            private static final Boolean NOT_ACQUIRED = null;

            @Override
            public boolean acquire() {
                if (get() == NOT_ACQUIRED) {
                    set(true);
                    return true;
                }
                return false;
            }

            @Override
            public void release() {
                set(NOT_ACQUIRED);
            }
        }

        @SuppressWarnings("SpellCheckingInspection")
        class Global implements CircularityLock {
            private final Lock lock = new ReentrantLock();
            private final long time;
            private final TimeUnit timeUnit;

            public Global() {
                this(0L, TimeUnit.MILLISECONDS);
            }

            public Global(long time, TimeUnit timeUnit) {
                this.time = time;
                this.timeUnit = timeUnit;
            }

            @Override
            public boolean acquire() {
                try {
                    return time == 0L ? lock.tryLock() : lock.tryLock(time, timeUnit);
                } catch (InterruptedException ignored) {
                    return false;
                }
            }

            @Override
            public void release() {
                lock.unlock();
            }
        }
    }

    class TalrevexSecurityManagerConfiguarApplicationListener implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        /**
         * `ContextRefreshedEvent` can arrive more than once, for example on a repeated refresh,
         * and this flag stops later events from doing anything.
         */
        private boolean flag = true;

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            // `defaultString` turns a missing `os.name` into an empty string, so `toLowerCase`
            // cannot fail on null.
            String os = StringUtils.defaultString(System.getProperty("os.name"));
            if (os.toLowerCase().contains("windows")) {
                return;
            }

            if (!flag) {
                return;
            }

            // An already installed manager is left in place, and the flag is still cleared so
            // later events don't try again.
            if (System.getSecurityManager() == null) {
                System.setSecurityManager(new CustomSecurityManager());
            }
            flag = false;
        }

        @Override
        public int getOrder() {
            return ORDER_OF_CONTEXT_REFRESHED_EVENT;
        }
    }

    @SuppressWarnings({"deprecation", "MethodDoesntCallSuperMethod"})
    class CustomSecurityManager extends BaseSecurityManager {
        // The thread-local lock is held by this manager; every permission check on a thread goes
        // through it.
        private CircularityLock lock = new CircularityLock.Default();

        private boolean isInWhiteShellList(String cmd) {
            if (whiteShells.contains(cmd)) {
                return true;
            }
            return false;
        }

        // Left empty, so no connection by host and port is checked.
        @Override
        public void checkConnect(String host, int port) {
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
        }

        @Override
        public void checkExec(String cmd) {
            // Whitelisted commands return before any base check. For example `jstat` passes here,
            // but `/usr/bin/jstat` goes on to `super.checkExec`.
            if (isInWhiteShellList(cmd)) {
                return;
            }
            try {
                super.checkExec(cmd);
            } catch (final AccessControlException e) {
                logger.warn("some one try to execute shell:`{}`, block it", cmd);
                throw e;
            }
        }

        @Override
        public void checkPermission(Permission perm) {
            // If the lock is already held on this thread, this is a nested check and it returns
            // without checking. `finally` clears the thread-local even when the inner check
            // throws, so later checks on the thread still run.
            if (lock.acquire()) {
                try {
                    checkPermissionInner(perm);
                } finally {
                    lock.release();
                }
            }
        }

        private void checkPermissionInner(Permission perm) {
            // Permissions are matched first by name and then by exact class name or type. Each
            // empty branch below lets its case pass without any check.
            if (perm.getName().equals("getClassLoader")) {
            } else if (perm.getName().equals("getProtectionDomain")) {
            } else if (perm.getName().equals("accessDeclaredMembers")) {
            } else if (perm.getName().equals("<all permissions>")) {

            } else if (perm.getClass().getName().equals("java.lang.RuntimePermission")) {
                //放行RuntimePermission
                if (forbiddenPermNames.contains(perm.getName())) {
                    // Only forbidden names such as `setIO` reach the base check; every other
                    // runtime permission passes.
                    super.checkPermission(perm);
                }
            } else if (perm.getClass().getName().equals("java.io.FilePermission")) {
                //放行FilePermission 读文件操作
                FilePermission fp = (FilePermission) perm;
                // Only an action string that is exactly `execute` is checked. A permission whose
                // actions read `read,execute` does not match here and falls to the name test
                // below.
                if (fp.getActions().equals("execute")) {
                    super.checkPermission(perm);
                } else if (forbiddenPermNames.contains(perm.getName())) {
                    super.checkPermission(perm);
                }
            } else if (perm instanceof AllPermission) {
            } else if (perm instanceof PropertyPermission) {
            } else if (perm instanceof SerializablePermission) {
            } else if (perm instanceof ReflectPermission) {
            } else if (perm instanceof NetPermission) {
            } else if (perm instanceof SQLPermission) {
            } else if (perm instanceof SecurityPermission) {
            } else if (perm instanceof LoggingPermission) {
            } else if (perm instanceof AuthPermission) {
            } else if (perm instanceof SocketPermission) {
            } else {
                // Any other permission type is checked only when its name is in
                // `forbiddenPermNames`.
                if (forbiddenPermNames.contains(perm.getName())) {
                    super.checkPermission(perm);
                }
            }
        }
    }
}
//</editor-fold>
