/*
 * Installs a custom JVM SecurityManager on the first ContextRefreshedEvent, on non-Windows hosts,
 * and only if no manager is set yet; the whole configuration is active unless
 * talrevex.securitymanager.enable is set to something other than true. init builds the exec
 * whitelist from built-in commands plus the comma-separated whiteShellList property, dropping a
 * few shell names, and the manager's checkExec reads that set. Most checks in the manager are
 * overridden to return at once. checkMemberAccess rejects reflection on process classes, and
 * checkPermission passes only execute file permissions and the names in forbiddenPermNames on to
 * the platform check. A per-thread CircularityLock makes a permission check raised during another
 * check return without checking.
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

@Configuration
@ConditionalOnProperty(name = "talrevex.securitymanager.enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(SecurityProperties.class)
public class SecurityManagerAutoConfiguration {

    final private static Logger logger = LoggerFactory.getLogger(SecurityManagerAutoConfiguration.class);

    /**
     * Names for which checkPermissionInner falls back to the platform check. The set is static and
     * filled once at class load, so unit test mode is judged then, and every CustomSecurityManager
     * shares it.
     */
    static Set<String> forbiddenPermNames = new HashSet<>(10);

    static {
        forbiddenPermNames.add("queuePrintJob");
        // In unit test mode only queuePrintJob is guarded, so tests can still replace the System
        // streams or the security manager.
        if (!SpringBootUtils.isUnitTestMode()) {
            forbiddenPermNames.add("setIO");
            forbiddenPermNames.add("setSecurityManager");
        }
    }

    @Autowired
    private SecurityProperties securityProperties;
    /**
     * Exact command strings that checkExec lets through with no check at all. init fills it, and
     * CustomSecurityManager reads it through the outer instance; matching is case-sensitive.
     */
    private Set<String> whiteShells = new HashSet<String>();
    @PostConstruct
    public void init(){
        // These built-in entries are present even when no list is configured.
        whiteShells.addAll(Arrays.asList("/usr/bin/id", "/bin/id","id","/usr/xpg4/bin/id","setsid","jstat", "jmap"));
        // 这些命令过于危险, 不允许设置在白名单列表中
        final String[] forbiddenShells = new String[] {"sh","bash","source","exec","fork"};
        String str = securityProperties.getWhiteShellList();
        // commons-lang split drops empty tokens but does not trim, so "jps, jcmd" yields "jps" and
        // " jcmd", and the second matches only a command with that leading space.
        String[] arr = StringUtils.split(str, ',');
        // A null result means the property is unset; only the built-in entries remain.
        if(arr == null){
            return;
        }
        for(String shell : arr){
            // The whole string is compared ignoring case, so "Bash" or "EXEC" is excluded and
            // logged, while any other name is added.
            if(isForbiddenShell(shell, forbiddenShells)){
                logger.warn("你设置的shell白名单(talrevex.securitymanager.whiteShellList)中包含过于危险的shell：`{}`, 已排除." ,shell);
            } else {
                whiteShells.add(shell);
            }
        }
    }

    private boolean isForbiddenShell(String shell, String[] forbiddenShells) {
        for(String forbiddenShell : forbiddenShells){
            if(forbiddenShell.equalsIgnoreCase(shell)){
                return true;
            }
        }
        return false;
    }

    /**
     * 给定的类全部不存在时返回true
     */
    private static boolean conditionalOnMissingClass(String... classNames) {
        // The loop stops at the first class that loads, and Class.forName also initializes that
        // class. With no names given, the method returns true.
        boolean existsOne = false;
        for (String className : classNames) {
            try {
                Class.forName(className);
                existsOne = true;
                break;
            } catch (ClassNotFoundException e) {
                //pass
            }
        }
        return !existsOne;
    }

    /**
     * Registered only when the enclosing configuration passes its property condition; the listener
     * does the actual installation.
     */
    @Bean
    public TalrevexSecurityManagerConfiguarApplicationListener talrevexSecurityManagerConfiguarApplicationListener() {
        return new TalrevexSecurityManagerConfiguarApplicationListener();
    }

    /**
     * A guard taken before a check does its work; a false from acquire tells the caller to skip
     * the check, and release must follow every successful acquire.
     */
    interface CircularityLock {
        public boolean acquire();

        public void release();

        /**
         * Always grants and never records anything, so nested checks are never suppressed.
         */
        public enum Inactive implements CircularityLock {

            INSTANCE;

            public boolean acquire() {
                return true;
            }

            public void release() {
                /* do nothing */
            }
        }

        /**
         * Per-thread flag: acquire succeeds only while this thread's value is null, so a second
         * acquire on the same thread before release returns false, and other threads are
         * unaffected.
         */
        public static class Default extends ThreadLocal<Boolean> implements CircularityLock {

            /**
             * Null matches ThreadLocal's initial value, so a thread that has never acquired starts
             * out unacquired.
             */
            private static final Boolean NOT_ACQUIRED = null;

            public boolean acquire() {
                if (get() == NOT_ACQUIRED) {
                    set(true);
                    return true;
                } else {
                    return false;
                }
            }

            public void release() {
                set(NOT_ACQUIRED);
            }
        }

        /**
         * One ReentrantLock shared by all threads. Because it is reentrant, the same thread
         * acquiring again succeeds, unlike Default, while other threads fail or wait up to the
         * timeout.
         */
        public static class Global implements CircularityLock {

            private final Lock lock;

            private final long time;
            private final TimeUnit timeUnit;

            /**
             * A zero time makes acquire try once without waiting.
             */
            public Global() {
                this(0, TimeUnit.MILLISECONDS);
            }

            public Global(long time, TimeUnit timeUnit) {
                lock = new ReentrantLock();
                this.time = time;
                this.timeUnit = timeUnit;
            }

            public boolean acquire() {
                try {
                    // With time 0, tryLock returns immediately; otherwise it waits up to time in
                    // timeUnit, and an interrupt while waiting yields false.
                    return (time == 0) ? lock.tryLock() : lock.tryLock(time, timeUnit);
                } catch (InterruptedException ignored) {
                    return false;
                }
            }

            public void release() {
                // Must be called by the thread that acquired; unlock from any other thread throws
                // IllegalMonitorStateException.
                lock.unlock();
            }
        }
    }

    /**
     * Order -10 places this listener ahead of listeners with higher order values for the same
     * event.
     */
    class TalrevexSecurityManagerConfiguarApplicationListener implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        private boolean flag = true;

        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            // defaultString turns a missing os.name into an empty string, so toLowerCase cannot
            // fail on null.
            String os = StringUtils.defaultString(System.getProperty("os.name"));
            // On Windows this returns before flag is touched, so every refresh event ends here.
            if (os.toLowerCase().contains("windows")) {
                return;
            }
            // Only the first refresh event on a non-Windows host gets past this point; later
            // events do nothing.
            if (!flag) {
                return;
            }
            // A manager that is already installed is left in place, yet flag is still cleared.
            if (null == System.getSecurityManager()) {
                System.setSecurityManager(new CustomSecurityManager());
            }
            flag = false;
        }

        @Override
        public int getOrder() {
            return -10;
        }
    }

    /**
     * A non-static inner class, so it reads the enclosing configuration's whiteShells as init left
     * it.
     */
    class CustomSecurityManager extends SecurityManager {

        /**
         * A thread-local guard, one per manager instance, used only by
         * checkPermission(Permission).
         */
        private CircularityLock lock = new CircularityLock.Default();

        private boolean isInWhiteShellList(String cmd) {
            if (whiteShells.contains(cmd)) {
                return true;
            }
            return false;
        }

        @Override
        @SuppressWarnings("all")
        public void checkExec(String cmd) {
            // Whitelisted commands return before the base check, so no policy is consulted for
            // them.
            if (isInWhiteShellList(cmd)) {
                return;
            }
            try {
                // The base checkExec builds a FilePermission with the execute action and calls
                // checkPermission, which reaches checkPermissionInner and from there the platform
                // check; a denial is logged and rethrown unchanged.
                super.checkExec(cmd);
            } catch (AccessControlException e) {
                logger.warn("some one try to execute shell:`{}`, block it", cmd);
                throw e;
            }
        }

        /**
         * This override and the others below that only return let their checks pass without
         * calling the base class, so they never reach checkPermission.
         */
        @Override
        public void checkCreateClassLoader() {
            return;
        }

        @Override
        public void checkRead(String file) {
            return;
        }

        @Override
        public void checkRead(String file, Object context) {
            return;
        }

        @Override
        public void checkWrite(String file) {
            return;
        }

        @Override
        public void checkDelete(String file) {
            return;
        }

        @Override
        public void checkPackageAccess(String pkg) {
            return;
        }

        @Override
        public void checkAccess(Thread t) {
            return;
        }

        @Override
        public void checkAccess(ThreadGroup g) {
            return;
        }

        @Override
        public void checkMemberAccess(java.lang.Class<?> clazz,
                                      int which) {
            // The class name is compared exactly; these three process classes are rejected
            // whatever which is, and all other classes pass.
            String className = clazz.getName();
            if (className.equals("java.lang.ProcessImpl") ||
                    className.equals("java.lang.UNIXProcess") ||
                    className.equals("java.lang.ProcessBuilder")) {
                throw new AccessControlException("not allowed to reflect access class:" + className);
            }
            return;
        }

        @Override
        public void checkPermission(Permission perm) {
            // If this thread is already inside checkPermissionInner, a permission check raised
            // from there returns at once with nothing checked, which stops the check from
            // recursing into itself.
            if (!lock.acquire()) {
                return;
            }
            try {
                checkPermissionInner(perm);
            } finally {
                // Releasing in finally means a denial thrown by the platform check does not leave
                // this thread's later checks skipped.
                lock.release();
            }
        }

        private void checkPermissionInner(Permission perm) {

            // These tests go by name alone, so a permission of any class with one of these names
            // passes.
            if (perm.getName().equals("getClassLoader") || perm.getName().equals("getProtectionDomain")) {
                return;
            }

            if (perm.getName().equals("accessDeclaredMembers")) {
                return;
            }

            // AllPermission reports this name, so it passes here before the instanceof list below.
            if (perm.getName().equals("<all permissions>")) {
                return;
            }

            // The class name must match exactly, so subclasses skip this early return. For
            // example, RuntimePermission("exitVM") passes here, while "setIO" outside unit test
            // mode continues and reaches the forbidden-name gate at the end.
            if (perm.getClass().getName().equals("java.lang.RuntimePermission") && !forbiddenPermNames.contains(perm.getName())) {
                return;
            }

            if (perm.getClass().getName().equals("java.io.FilePermission")) {
                FilePermission fp = (FilePermission) perm;
                // getActions gives the canonical action string, so only a permission whose single
                // action is execute goes to the platform check; a permission such as
                // "read,execute" falls through.
                if (fp.getActions().equals("execute")) {
                    // The base checkPermission asks the AccessController, which throws
                    // AccessControlException when the policy does not grant it; the return keeps
                    // later steps from running.
                    super.checkPermission(perm);
                    return;
                }
            }

            // instanceof also admits subclasses of these types, and all of them pass without a
            // check.
            if (perm instanceof AllPermission ||
                    perm instanceof PropertyPermission ||
                    perm instanceof SerializablePermission ||
                    perm instanceof ReflectPermission ||
                    perm instanceof NetPermission ||
                    perm instanceof SQLPermission ||
                    perm instanceof SecurityPermission ||
                    perm instanceof LoggingPermission ||
                    perm instanceof AuthPermission ||
                    perm instanceof SocketPermission
                    ) {
                return;
            }

            // Anything that reaches this point passes unless its name is one of
            // forbiddenPermNames, in which case the platform check decides.
            if (forbiddenPermNames.contains(perm.getName())) {
                super.checkPermission(perm);
            }
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            // The context-taking variant ignores both arguments and never throws.
            return;
        }

        @Override
        public void checkExit(int status) {

            return;
        }

        @Override
        public void checkLink(String lib) {
            return;
        }

        @Override
        public void checkRead(FileDescriptor fd) {
            return;
        }

        @Override
        public void checkWrite(FileDescriptor fd) {
            return;
        }

        @Override
        public void checkConnect(String host, int port) {
            return;
        }

        @Override
        public void checkConnect(String host, int port, Object context) {
            return;
        }

        @Override
        public void checkListen(int port) {
            return;
        }

        @Override
        public void checkAccept(String host, int port) {
            return;
        }

        @Override
        public void checkMulticast(InetAddress maddr) {
            return;
        }

        @Override
        public void checkMulticast(InetAddress maddr,
                                   byte ttl) {
            return;
        }

        @Override
        public void checkPropertiesAccess() {
            return;
        }

        @Override
        public void checkPropertyAccess(String key) {

            return;
        }

        @Override
        public void checkPackageDefinition(String pkg) {

            return;
        }

        @Override
        public void checkSetFactory() {
            return;
        }

        @Override
        public void checkSecurityAccess(String target) {
            return;
        }
    }
}
