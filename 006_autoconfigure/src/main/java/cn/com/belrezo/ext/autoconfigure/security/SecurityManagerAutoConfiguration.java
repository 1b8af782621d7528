/*
 * Installs a JVM-wide SecurityManager when the Spring context first refreshes, provided
 * talrevex.securitymanager.enable is "true" or absent. Most checks are overridden to do nothing.
 * The ones that can still refuse are process execution outside a command whitelist, reflective
 * member access on three process classes, execute-only file permissions, and permissions whose
 * name is in a static deny set. The static block fills the deny set at class load, and it adds
 * entries depending on whether a test framework is on the classpath; init fills the whitelist from
 * built-in commands plus the configured list. The anonymous manager reads both sets on every
 * check, so they are state shared between this configuration and the manager.
 */
package cn.com.belrezo.ext.autoconfigure.security;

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
 * 基于白名单的安全策略设置
 *
 */
@Configuration
@ConditionalOnProperty(name = "talrevex.securitymanager.enable", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties({SecurityProperties.class})
public class SecurityManagerAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(SecurityManagerAutoConfiguration.class);

    /**
     * 需要禁止的权限名
     */
    static Set<String> forbiddenPermNames = new HashSet<>(10);

    /**
     * 示例:
     * whiteShellList=
     * /sbin/ifup,
     * /sbin/ifdown
     */
    @Autowired
    private SecurityProperties securityProperties;

    // Commands that checkExec lets through without any policy check. Matching is exact string
    // equality against the command given to checkExec, so "id" and "/usr/bin/id" are separate
    // entries.
    private Set<String> whiteShells = new HashSet<String>();

    static {
        // queuePrintJob is denied in every mode. The set is compared with Permission.getName() in
        // checkPermission, whatever the permission's class.
        forbiddenPermNames.add("queuePrintJob");
        // If either test annotation class loads, this counts as a test run and setIO and
        // setSecurityManager stay allowed. For example, with junit present only queuePrintJob is
        // in the set.
        if (conditionalOnMissingClass("org.junit.Test", "org.testng.annotations.Test")) {
            // server非测试模式下去除以下权限
            forbiddenPermNames.add("setIO");
            forbiddenPermNames.add("setSecurityManager");
        } else {
            logger.warn("侦测到在测试模式, SecurityManager允许权限:[setIO/setSecurityManager],"
                    + "如果使用java -jar运行时（非测试模式）看到这条日志，"
                    + "请确保把junit/testng/spring-test等测试框架设置为testCompile依赖模式（即打的jar包中不要包含junit/testng的jar包）");
        }
    }

    @PostConstruct
    public void init() {
        // Built-in entries are added before the configured list is read, so they stay whitelisted
        // even when no list is set and init returns early.
        whiteShells.addAll(Arrays.asList("/usr/bin/id", "/bin/id", "id", "/usr/xpg4/bin/id"));
        String[] forbiddenShells = new String[]{"sh", "bash", "source", "exec", "fork"};
        String s = securityProperties.getWhiteShellList();
        // StringUtils.split yields null for a null property, which ends init here. Entries are not
        // trimmed, so "/sbin/ifup, /sbin/ifdown" stores the second one as " /sbin/ifdown" with its
        // leading space. Consecutive commas produce no empty entries.
        String[] arr = StringUtils.split(s, ',');
        if (arr == null) {
            return;
        }
        for (String shell : arr) {
            // A rejected entry is logged and skipped, and the rest of the list is still processed.
            if (isForbiddenShell(shell, forbiddenShells)) {
                logger.warn("你设置的shell白名单(talrevex.securitymanager.whiteShellList)中包含过于危险的shell：`{}`, 已排除.", shell);
                continue;
            }
            whiteShells.add(shell);
        }

    }

    // Whole-string comparison that ignores case, so "SH" or "Bash" is rejected just like "sh".
    private boolean isForbiddenShell(String shell, String[] forbiddenShells) {
        for (String forbiddenShell : forbiddenShells) {
            if (forbiddenShell.equalsIgnoreCase(shell)) {
                return true;
            }
        }
        return false;
    }

    // Returns true only if none of the named classes can be loaded, and the first class found
    // stops the loop. Class.forName also initializes the class it loads. Example: with
    // org.junit.Test present the result is false and the testng name is never tried.
    private static boolean conditionalOnMissingClass(String... classNames) {
        boolean existsOne = false;
        for (String className : classNames) {
            try {
                Class.forName(className);
                existsOne = true;
                break;
            } catch (ClassNotFoundException e) {
                // next
            }
        }
        return !existsOne;
    }

    // Exposes the listener that installs the manager. As an inner class it holds a reference to
    // this configuration instance, which is how it reaches whiteShells.
    @Bean
    public TalrevexSecurityManagerConfiguarApplicationListener talrevexSecurityManagerConfiguarApplicationListener() {
        return new TalrevexSecurityManagerConfiguarApplicationListener();
    }

    // Listens for context refresh and installs the custom manager on the first event only; later
    // refresh events do nothing.
    class TalrevexSecurityManagerConfiguarApplicationListener
            implements ApplicationListener<ContextRefreshedEvent>, Ordered {

        /**
         * Cleared after the first event whether or not a manager was installed, so an existing
         * SecurityManager is never replaced.
         */
        private boolean flag = true;

        private boolean isInWhiteShellList(String cmd) {
            return whiteShells.contains(cmd);
        }

        /**
         * Handle an application event.
         *
         * @param applicationStartedEvent the event to respond to
         */
        @Override
        public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
            if (flag == true) {
                // If a manager is already installed it is kept as is, and none of the rules below
                // apply.
                if (System.getSecurityManager() == null) {
                    System.setSecurityManager(new SecurityManager() {

                        @Override
                        public void checkExec(String cmd) {
                            // Whitelisted commands return before any policy check. The argument is
                            // the program name given to Runtime.exec or ProcessBuilder.
                            if (isInWhiteShellList(cmd)) {
                                return;
                            }
                            try {
                                // Any other command goes to the standard exec check, which
                                // consults the access-control policy. A denial is logged with the
                                // command and rethrown, so the exec call fails.
                                super.checkExec(cmd);
                            } catch (AccessControlException e) {
                                // 打印可疑的命令执行
                                logger.warn("some one try to execute shell:`{}`, block it", cmd);
                                throw e;
                            }
                        }

                        // Each empty override from here on allows its operation unconditionally,
                        // without consulting the policy.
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

                        // Only these three exact class names are refused; every other class name
                        // passes without a policy check.
                        @Override
                        public void checkMemberAccess(Class<?> clazz, int which) {
                            // 只禁止反射访问进程相关的类
                            String className = clazz.getName();
                            if (className.equals("java.lang.ProcessImpl")
                                    || className.equals("java.lang.UNIXProcess")
                                    || className.equals("java.lang.ProcessBuilder")) {
                                throw new AccessControlException("not allowed to reflect access class:" + className);
                            }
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

                        // The variant that takes a context allows everything, so only the
                        // single-argument checkPermission below applies the rules.
                        @Override
                        public void checkPermission(Permission perm, Object context) {
                        }

                        // Branches are tried in order. Each listed permission type returns at
                        // once, so a check for, say, SocketPermission or ReflectPermission always
                        // passes here.
                        @Override
                        public void checkPermission(Permission perm) {
                            if (perm instanceof AllPermission) {
                                return;// 全部放开
                            } else if (perm instanceof PropertyPermission) {
                                return;// 允许读写系统配置属性
                            } else if (perm instanceof SerializablePermission) {
                                return;// 允许使用被序列化
                            } else if (perm instanceof ReflectPermission) {
                                return;// 允许反射访问和修改
                            } else if (perm instanceof NetPermission) {
                                return;// 允许网络访问
                            } else if (perm instanceof SQLPermission) {
                                return;// 允许sql访问
                            } else if (perm instanceof SecurityPermission) {
                                return;// 安全权限
                            } else if (perm instanceof LoggingPermission) {
                                return;// 允许建立日志流
                            } else if (perm instanceof AuthPermission) {
                                return;// 此权限用于javax.security.auth包提供的访问控制权限
                            } else if (perm instanceof SocketPermission) {
                                return;// 允许socket访问
                            } else if ((perm instanceof FilePermission)
                                    && ((FilePermission) perm).getActions().equals("execute")) {
                                // 判断文件是否有执行权限
                                super.checkPermission(perm); // 默认没有，不允许执行
                                // Reached only when super.checkPermission did not throw, meaning
                                // the policy grants execute on that file. A FilePermission whose
                                // actions are "read,execute" fails the equals test above and goes
                                // to the name check instead.
                                return;
                            } else {
                                // This is the last branch. Any other permission, such as a
                                // RuntimePermission named setIO outside test mode, is checked by
                                // the policy only when its name is in forbiddenPermNames; all
                                // others return without a check.
                                if (forbiddenPermNames.contains(perm.getName())) {
                                    super.checkPermission(perm); // 默认保护一些敏感配置
                                    return;
                                }
                            }
                        }
                    });
                }
                flag = false;
            }
        }

        @Override
        public int getOrder() {
            // Lower values run first, so -10 puts this listener ahead of listeners with a higher
            // order, including unordered ones, which Spring sorts last.
            return -10;
        }
    }

}
