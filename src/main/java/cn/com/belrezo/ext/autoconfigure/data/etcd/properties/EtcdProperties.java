package cn.com.belrezo.ext.autoconfigure.data.etcd.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Configuration properties for etcd.
 */
@ConfigurationProperties("talrevex.cloud.etcd")
@Validated
@Data
public class EtcdProperties {
    /**
     * If configuration with etcd is enabled.
     */
    private boolean enabled = true;

    /**
     * The string added to each key at the beginning.
     */
    private String prefix = "config";

    /**
     * The Etcd server URIs.
     */
    @NotNull
    private List<String> uris = new ArrayList<>(Collections.singletonList("http://127.0.0.1:2379"));
}
