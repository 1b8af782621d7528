/*
 * Shared constants for the etcd configuration source: its property-source name, the slash and dot
 * swapped when turning key paths into property names, and the application-name key.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.config;

public class EtcdConstants {
    private EtcdConstants() {
    }

    /**
     * Name of etcd.
     */
    public static final String NAME = "etcd";

    /**
     * Path separator.
     */
    public static final String PATH_SEPARATOR = "/";

    public static final String PROPERTIES_SEPARATOR = ".";

    public static final String PROPERTY_SPRING_APPLICATION_NAME = "spring.application.name";
}
