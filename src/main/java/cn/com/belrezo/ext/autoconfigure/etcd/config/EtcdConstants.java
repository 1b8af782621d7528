package cn.com.belrezo.ext.autoconfigure.etcd.config;

/**
 * <p>
 * Etcd常量类
 * </p>
 *
 * @see EtcdConfigProperties
 */
public class EtcdConstants {
    /**
     * etcd
     */
    public static final String NAME = "etcd";

    /**
     * 属性分隔符 eg. a.b.c
     */
    public static final String PROPERTIES_SEPARATOR = ".";

    /**
     * 路径分隔符 eg. a/b/c
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * Read from the Spring environment to build the per-application etcd path.
     */
    public static final String PROPERTY_SPRING_APPLICATION_NAME = "spring.application.name";


}
