package cn.com.belrezo.ext.autoconfigure.data.hbase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * talrevex.hbase.*: the extra HBase clusters, each under talrevex.hbase.extra.&lt;cluster-name&gt;,
 * for which ExtraHbaseImportBeanDefinitionRegistrar registers one Connection bean.
 */
@ConditionalOnClass(name = "org.apache.hadoop.hbase.client.Connection")
@ConfigurationProperties(prefix = "talrevex.hbase")
public class HbaseProperties {

    /**
     * Iteration follows insertion order, so the clusters come back in the order they were bound.
     */
    private Map<String, Cluster> extra = new LinkedHashMap<>();

    public Map<String, Cluster> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Cluster> extra) {
        this.extra = extra;
    }

    public static class Cluster {

        /**
         * ZooKeeper quorum of the cluster, e.g. host1:2181,host2:2181.
         */
        private String zkQuorum;

        public String getZkQuorum() {
            return zkQuorum;
        }

        public void setZkQuorum(String zkQuorum) {
            this.zkQuorum = zkQuorum;
        }

        /**
         * A new HBase client configuration pointed at this cluster's quorum.
         */
        public Configuration getConfiguration() {
            // Each call builds a new configuration from the HBase defaults on the classpath, so
            // changes made to one returned object never reach another or this cluster.
            Configuration configuration = HBaseConfiguration.create();
            configuration.set(HConstants.ZOOKEEPER_QUORUM, zkQuorum);
            return configuration;
        }
    }
}
