package cn.com.belrezo.ext.autoconfigure.data.elasticsearch;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under talrevex.data.elasticsearch.properties; the search timeout is kept as a
 * raw string.
 */
@ConfigurationProperties(prefix = "talrevex.data.elasticsearch.properties")
public class ElasticsearchProperties {

    private String searchTimeout;

    public String getSearchTimeout() {
        return searchTimeout;
    }

    public void setSearchTimeout(String searchTimeout) {
        this.searchTimeout = searchTimeout;
    }
}
