/*
 * Installs a JVM-wide SecurityManager once the Spring context first refreshes, chiefly to limit
 * which external commands the process may run. init() builds the shell whitelist from built-in
 * entries plus the configured comma-separated list, dropping a few shell names. The listener bean
 * then installs an anonymous SecurityManager whose checkExec lets whitelisted commands through
 * unchecked. Its checkPermission routes only FilePermission "execute" and the names in
 * forbiddenPermNames to the default access-controller check. Most other check methods are
 * overridden with empty bodies, so those operations are not refused by this manager.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import java.io.FileDescriptor;
import java.io.FilePermission;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.InetAddress;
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
 * Registered only when talrevex.securitymanager.enable is "true" or absent, so the security manager
 * is installed by default.
 */
@Configuration
@ConditionalOnProperty(name = "talrevex.securitymanager.enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(SecurityProperties.class)
public class SecurityManagerAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(SecurityManagerAutoConfiguration.class);

    /**
     * Static and shared by every instance; filled once by the static block below and read by
     * checkPermission to decide which permission names still go to the default check.
     */
    static Set<String> forbiddenPermNames = new HashSet<>(10);

    static {
        forbiddenPermNames.add("queuePrintJob");
        // Unless SpringBootUtils.isUnitTestMode() returns true, replacing System.in/out/err and
        // replacing the installed security manager are also routed to the default check.
        if (!SpringBootUtils.isUnitTestMode()) {
            forbiddenPermNames.add("setIO");
            forbiddenPermNames.add("setSecurityManager");
        }
    }

    @Autowired
    private SecurityProperties securityProperties;

    /**
     * Read by the listener's checkExec on every exec call; it is only written during init(),
     * before the listener can install the manager.
     */
    private Set<String> whiteShells = new HashSet<>();

    @PostConstruct
    public void init() {
        // Built-in entries are always present, whatever the configuration says.
        whiteShells.addAll(Arrays.asList("/usr/bin/id", "/bin/id", "id", "/usr/xpg4/bin/id", "setsid", "jstat", "jmap"));
        // 这些命令太危险了，绝对不能让用户加到白名单里头
        String[] forbiddenShells = new String[]{"sh", "bash", "source", "exec", "fork"};
        String str = securityProperties.getWhiteShellList();
        // Commons-lang split returns null for a null input and treats runs of commas as one
        // separator, so "id,,jstat" yields two entries and no empty string.
        String[] arr = StringUtils.split(str, ',');
        // No configured list leaves only the built-in entries.
        if (arr == null) {
            return;
        }
        for (String shell : arr) {
            // Example: "BASH,top" adds only "top", since "BASH" matches "bash" ignoring case and
            // is logged and skipped.
            if (isForbiddenShell(shell, forbiddenShells)) {
                logger.warn("你设置的shell白名单(talrevex.securitymanager.whiteShellList)中包含过于危险的shell：`{}`, 已排除.", shell);
                continue;
            }
            whiteShells.add(shell);
        }
    }

    /**
     * Compares the whole entry against each forbidden name ignoring case; partial matches and
     * entries with extra characters do not count.
     */
    private boolean isForbiddenShell(String shell, String[] forbiddenShells) {
        for (String forbiddenShell : forbiddenShells) {
            if (forbiddenShell.equalsIgnoreCase(shell)) {
                // 这些命令太危险了，绝对不能让用户加到白名单里头
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when none of the named classes can be loaded; the loop stops at the first
     * class that loads.
     */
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

    @Bean
    public TalrevexSecurityManagerConfiguarApplicationListener talrevexSecurityManagerConfiguarApplicationListener() {
        return new TalrevexSecurityManagerConfiguarApplicationListener();
    }

    /**
     * Inner (non-static) class so the security manager it builds can read the outer whiteShells
     * set.
     */
    class TalrevexSecurityManagerConfiguarApplicationListener implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        /**
         * ContextRefreshedEvent can be published more than once, for example by child contexts or
         * a later refresh; this flag limits installation to the first event.
         */
        private boolean flag = true;

        private boolean isInWhiteShellList(String cmd) {
            if (whiteShells.contains(cmd)) {
                return true;
            }
            return false;
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (flag == true) {
                // An already installed manager is left in place, yet the flag is still cleared
                // below, so no later attempt is made.
                if (System.getSecurityManager() == null) {

                    System.setSecurityManager(new SecurityManager() {

                        @Override
                        public void checkExec(String cmd) {
                            // Commands are matched by the exact string passed to exec, so "id" and
                            // "/usr/bin/id" are separate entries.
                            if (isInWhiteShellList(cmd)) {
                                return;
                            }
                            try {
                                // The default checkExec builds a FilePermission with the "execute"
                                // action and calls checkPermission(Permission), which is the
                                // override below, so the decision ends in super.checkPermission
                                // and the active policy.
                                super.checkExec(cmd);
                            } catch (AccessControlException e) {
                                logger.warn("some one try to execute shell:`{}`, block it", cmd);
                                throw e;
                            }
                        }

                        // Each empty override returns without throwing, so the matching operation
                        // is never refused by this manager.
                        @Override
                        public void checkCreateClassLoader() {
                        }

                        @Override
                        public void checkRead(String file) {

                        }

                        @Override
                        public void checkRead(String file, Object context) {

                        }

                        @Override
                        public void checkWrite(String file) {

                        }

                        @Override
                        public void checkDelete(String file) {

                        }

                        @Override
                        public void checkPackageAccess(String pkg) {
                        }

                        @Override
                        public void checkAccess(Thread t) {
                        }

                        @Override
                        public void checkAccess(ThreadGroup g) {
                        }

                        @Override
                        public void checkMemberAccess(Class<?> clazz, int which) {

                            String className = clazz.getName();
                            // Only these three class names are rejected, whatever value of which
                            // is passed; every other class passes.
                            if (className.equals("java.lang.ProcessImpl") || className.equals("java.lang.UNIXProcess") || className.equals("java.lang.ProcessBuilder")) {
                                throw new AccessControlException("not allowed to reflect access class:" + className);
                            }
                        }

                        @Override
                        public void checkPermission(Permission perm) {
                            // These names, and every RuntimePermission whose name is not in
                            // forbiddenPermNames, return at once.
                            if (perm.getName().equals("getClassLoader")
                                    || perm.getName().equals("getProtectionDomain")
                                    || perm.getName().equals("accessDeclaredMembers")
                                    || perm.getName().equals("<all permissions>")
                                    || (perm.getClass().getName().equals("java.lang.RuntimePermission")
                                            && !forbiddenPermNames.contains(perm.getName()))) {
                                return;
                            }
                            // Only FilePermission goes down this path; other permission kinds fall
                            // through.
                            if (perm.getClass().getName().equals("java.io.FilePermission")) {

                                FilePermission fp = (FilePermission) perm;
                                // getActions returns the canonical action list, so only a
                                // permission whose sole action is "execute" reaches the policy
                                // check; "read" or "read,execute" fall through.
                                if (fp.getActions().equals("execute")) {
                                    super.checkPermission(perm);
                                    return;
                                }
                            }
                            // Permissions of these kinds return without any check.
                            if (perm instanceof AllPermission || perm instanceof PropertyPermission
                                    || perm instanceof SerializablePermission ||
                                    perm instanceof ReflectPermission || perm instanceof NetPermission ||
                                    perm instanceof SQLPermission || perm instanceof SecurityPermission ||
                                    perm instanceof LoggingPermission || perm instanceof AuthPermission || perm instanceof SocketPermission) {
                                return;
                            }

                            // Anything still unhandled is checked only when its name is listed.
                            // Example: RuntimePermission "setIO" passes the first test's
                            // exclusion, is not a FilePermission or a listed kind, and so reaches
                            // super.checkPermission; a FilePermission "read" on a file returns
                            // silently.
                            if (forbiddenPermNames.contains(perm.getName())) {
                                super.checkPermission(perm);
                            }
                        }

                        // The context-aware variant grants everything, since its body is empty.
                        @Override
                        public void checkPermission(Permission perm, Object context) {
                        }

                        @Override
                        public void checkExit(int status) {
                        }

                        @Override
                        public void checkLink(String lib) {
                        }

                        @Override
                        public void checkRead(FileDescriptor fd) {
                        }

                        @Override
                        public void checkWrite(FileDescriptor fd) {
                        }

                        @Override
                        public void checkConnect(String host, int port) {
                        }

                        @Override
                        public void checkConnect(String host, int port, Object context) {
                        }

                        @Override
                        public void checkListen(int port) {
                        }

                        @Override
                        public void checkAccept(String host, int port) {
                        }

                        @Override
                        public void checkMulticast(InetAddress maddr) {
                        }

                        @Override
                        public void checkMulticast(InetAddress maddr, byte ttl) {
                        }

                        @Override
                        public void checkPropertiesAccess() {
                        }

                        @Override
                        public void checkPropertyAccess(String key) {

                        }

                        @Override
                        public void checkPackageDefinition(String pkg) {
                        }

                        @Override
                        public void checkSetFactory() {
                        }

                        @Override
                        public void checkSecurityAccess(String target) {
                        }
                    });
                }
                // Set after the install attempt, whether or not a manager was already present.
                flag = false;
            }
        }

        @Override
        public int getOrder() {
            // Lower order values run earlier among ordered listeners, so this one runs before
            // listeners with larger order values.
            return -10;
        }
    }
}
