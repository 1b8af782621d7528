package cn.com.belrezo.ext.autoconfigure.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import lombok.Data;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

/**
 * 统一连接池配置：talrevex.datasource.&lt;name&gt;.* ，每个name对应一个dbcp2连接池
 */
@Data
public class TalrevexDataSourceProperties {

    /**
     * Keyed by data source name. Iteration follows insertion order.
     */
    private Map<String, DataSourcePropertiesInner> datasource = new LinkedHashMap<>();

    @Data
    public static class DataSourcePropertiesInner {
        private String url;
        private String username;
        private String password;
        private String driverClassName;
        private Integer initialSize;
        private Integer maxTotal;
        private Integer maxIdle;
        private Integer minIdle;
        private Long maxWaitMillis;
        private String validationQuery;
        private Boolean testOnBorrow;
        private Boolean testWhileIdle;
        private Long timeBetweenEvictionRunsMillis;

        /**
         * Keys are BasicDataSource property names. Null values are dropped, so unset options keep
         * the pool's own defaults or current values.
         */
        private Map<String, Object> toPropertyValues() {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("url", url);
            values.put("username", username);
            values.put("password", password);
            values.put("driverClassName", driverClassName);
            values.put("initialSize", initialSize);
            values.put("maxTotal", maxTotal);
            values.put("maxIdle", maxIdle);
            values.put("minIdle", minIdle);
            values.put("maxWaitMillis", maxWaitMillis);
            values.put("validationQuery", validationQuery);
            values.put("testOnBorrow", testOnBorrow);
            values.put("testWhileIdle", testWhileIdle);
            values.put("timeBetweenEvictionRunsMillis", timeBetweenEvictionRunsMillis);
            values.values().removeIf(v -> v == null);
            return values;
        }

        /**
         * Returns null when the url is missing.
         */
        public BeanDefinitionBuilder initializeDataSourceBeanDefinitionBuilder(String dataSourceName) {
            if (StringUtils.isBlank(url)) {
                return null;
            }
            // close is the destroy method, so the pool is shut down with the context.
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(BasicDataSource.class)
                    .setDestroyMethodName("close");
            toPropertyValues().forEach(builder::addPropertyValue);
            return builder;
        }

        /**
         * Applies the configured values to a live data source; to the pool of a wrapper that names
         * it originalDataSource (the perf-test routing data sources).
         */
        public void bindProperties(String dataSourceBeanName, DataSource dataSource) {
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(dataSource);
            // For a wrapper, values go to its originalDataSource pool only, never to the wrapper
            // itself.
            String pool = wrapper.isReadableProperty("originalDataSource") ? "originalDataSource." : "";
            toPropertyValues().forEach((name, value) -> {
                // Properties the target cannot write are skipped rather than failing, e.g.
                // dbcp2-only settings on a data source of another kind.
                if (wrapper.isWritableProperty(pool + name)) {
                    wrapper.setPropertyValue(pool + name, value);
                }
            });
        }
    }
}
