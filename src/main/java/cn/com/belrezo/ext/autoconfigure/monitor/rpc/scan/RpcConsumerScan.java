/*
 * Finds which remote applications this application calls through AdvancedFeignClient interfaces
 * and records them in a shared static map of target application to interface names. Scanning
 * covers bean definitions whose class names start with an auto-configuration package. Each such
 * class is loaded and its fields are walked up the superclass chain. A field counts when it
 * carries a registered injection annotation and its type carries AdvancedFeignClient. The target
 * application name comes from the nearest package-level AdvancedFeignClient annotation. Extra
 * injection annotations must be registered before scanning to take effect.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;

/**
 * 扫描 Rpc 调用者的工具类
 */
public class RpcConsumerScan {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcConsumerScan.class);
    /**
     * Plain mutable list of injection annotations; starts with Autowired and Resource and grows
     * through registerInjectClass.
     */
    private static final List<Class> INJECT_CLASS_LIST = new ArrayList<>();

    /**
     * Target application name to the set of interface names this application calls on it.
     */
    private static final Map<String, Set<String>> RPC_CONSUMER_CONFIG;

    static {
        INJECT_CLASS_LIST.add(Autowired.class);
        INJECT_CLASS_LIST.add(Resource.class);
        RPC_CONSUMER_CONFIG = new ConcurrentHashMap<>();
    }

    /**
     * Adds the given inject annotations, then scans.
     */
    public static void scanAndStore(ConfigurableListableBeanFactory beanFactory, List<Class> injectClassList,
                                    String applicationName) {
        registerInjectClass(injectClassList);
        scanAndStore(beanFactory, applicationName);
    }

    public static void scanAndStore(ConfigurableListableBeanFactory beanFactory,
                                    String applicationName) {
        // Only classes under the packages registered for auto-configuration are scanned, matched
        // by class name prefix.
        List<String> scanPackageList = AutoConfigurationPackages.get(beanFactory);
        for (String bd : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition beanDefinition = beanFactory.getBeanDefinition(bd);
            String beanClassName = beanDefinition.getBeanClassName();
            // Definitions without a class name, for example some factory-method beans, are
            // skipped.
            if (beanClassName == null) {
                continue;
            }
            //属于不扫描的范围
            boolean isWhitePackages = scanPackageList.stream()
                    .anyMatch(packageName -> beanClassName.startsWith(packageName));
            if (!isWhitePackages) {
                continue;
            }
            Class<?> clazz = null;
            try {
                // Single-argument Class.forName also runs the class's static initialisers; classes
                // that cannot be loaded are skipped silently.
                clazz = Class.forName(beanClassName);
            } catch (ClassNotFoundException e) {
                continue;
            }
            analyseAndRegister(applicationName, clazz);
        }
    }

    private static void analyseAndRegister(String applicationName, Class<?> clazz) {
        List<Field> fields = getFieldList(clazz);
        for (Field field : fields) {
            if (!isInjectAnnotationPresent(field, INJECT_CLASS_LIST)) {
                continue;
            }
            if (!field.getType().isAnnotationPresent(AdvancedFeignClient.class)) {
                continue;
            }
            // The application name comes from package annotations, not from the annotation on the
            // interface type itself.
            String appName = injectValueFromPackages(field.getType().getPackage().getName());
            registerRpcMonitor(appName, field.getType().getName(), applicationName);
        }
    }


    /**
     * Walks from the given package up through its parents until a package-level
     * AdvancedFeignClient is found. Example: for a.b.c it tries a.b.c, then a.b, then a, and
     * returns an empty string when none is annotated.
     */
    private static String injectValueFromPackages(String packageName) {
        if (packageName == null) {
            return "";
        }
        try {
            // Loads the package-info class, if one exists, so the package and its annotations are
            // known to the class loader before Package.getPackage is asked. A missing package-info
            // is normal.
            Class.forName(packageName + ".package-info");
        } catch (ClassNotFoundException e) {
            //ignore
        }
        Package pkg = Package.getPackage(packageName);
        if (pkg == null) {
            return injectValueFromPackages(parentPackage(packageName));
        }
        AdvancedFeignClient[] properties = pkg.getAnnotationsByType(AdvancedFeignClient.class);
        if (!ArrayUtils.isEmpty(properties)) {
            return properties[0].value();
        }
        return injectValueFromPackages(parentPackage(packageName));
    }

    private static String parentPackage(String packageName) {
        int idx = packageName.lastIndexOf('.');
        // A top-level name has no parent; the null returned here makes the caller return an empty
        // string.
        if (idx == -1) {
            return null;
        }
        return packageName.substring(0, idx);
    }

    /**
     * Returns the declared fields of the class and of every superclass up to but excluding Object,
     * so private and inherited fields are included. A null or Object argument yields an empty
     * list.
     */
    private static List<Field> getFieldList(Class<?> clazz) {
        if (null != clazz && !Objects.equals(Object.class, clazz)) {
            Field[] fields = clazz.getDeclaredFields();
            List<Field> fieldList = Lists.newArrayList(fields);
            Class<?> superClass = clazz.getSuperclass();
            if (Object.class.equals(superClass)) {
                return fieldList;
            }
            fieldList.addAll(getFieldList(superClass));
            return fieldList;
        }
        return Collections.emptyList();
    }

    private static boolean isInjectAnnotationPresent(Field field, List<Class> injectClassList) {
        if (field == null) {
            return false;
        }
        for (Class clazz : injectClassList) {
            if (field.isAnnotationPresent(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores a blank application name and the application's own name, so only calls to other
     * applications are recorded. Synchronized, and the per-application set is a HashSet that
     * silently drops duplicate interface names.
     */
    public synchronized static void registerRpcMonitor(String application, String interfaceName,
                                                       String applicationName) {
        if (StringUtils.isBlank(application)) {
            return;
        }
        if (application.equals(applicationName)) {
            return;
        }
        RPC_CONSUMER_CONFIG.compute(application, (k, v) -> {
            if (v == null) {
                Set<String> interfaceNameSet = new HashSet<>();
                interfaceNameSet.add(interfaceName);
                return interfaceNameSet;
            }
            v.add(interfaceName);
            return v;
        });
    }

    /**
     * Returns the live map itself, so callers see later registrations.
     */
    public static Map<String, Set<String>> getRpcMonitorInfo() {
        return RPC_CONSUMER_CONFIG;
    }

    /**
     * An empty or null list is ignored. Repeated annotation classes are added again, which only
     * causes the same check twice.
     */
    public static void registerInjectClass(List<Class> clazzList) {
        if (CollectionUtils.isEmpty(clazzList)) {
            return;
        }
        INJECT_CLASS_LIST.addAll(clazzList);
    }
}
