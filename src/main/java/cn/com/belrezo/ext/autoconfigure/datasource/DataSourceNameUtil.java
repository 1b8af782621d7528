/*
 * Appends the "DataSource" suffix to a data source name unless it is already there, and holds the
 * "talrevex.datasource" configuration prefix.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

/**
 * name工具类
 */
public final class DataSourceNameUtil {
    /**
     * 默认的dataSource名字后缀
     */
    public static final String DATA_SOURCE_NAME_PREFIX = "DataSource";

    /**
     * DataSource的前缀
     */
    public static final String TALREVEX_DATA_SOURCE_CONFIG_PREFIX = "talrevex.datasource";

    /**
     * 标准化dataSourceName
     */
    public static String normalizationDataSourceName(String dataSourceName) {
        // The match is exact and case-sensitive, so "order" becomes "orderDataSource",
        // "orderDataSource" is returned unchanged, and a null name throws NullPointerException.
        if (!dataSourceName.endsWith(DATA_SOURCE_NAME_PREFIX)) {
            dataSourceName += DATA_SOURCE_NAME_PREFIX;
        }
        return dataSourceName;
    }
}
