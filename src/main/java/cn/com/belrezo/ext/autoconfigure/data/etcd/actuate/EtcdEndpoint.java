package cn.com.belrezo.ext.autoconfigure.data.etcd.actuate;

import cn.com.belrezo.ext.autoconfigure.data.etcd.properties.EtcdProperties;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.cluster.Member;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 查询当前etcd配置及集群成员
 */
@Endpoint(id = "etcd")
public class EtcdEndpoint {

    private final Client etcdClient;
    private final EtcdProperties etcdProperties;

    public EtcdEndpoint(Client etcdClient, EtcdProperties etcdProperties) {
        this.etcdClient = etcdClient;
        this.etcdProperties = etcdProperties;
    }

    @ReadOperation
    public Map<String, Object> invoke() throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("uris", etcdProperties.getUris());
        result.put("prefix", etcdProperties.getPrefix());
        List<Map<String, Object>> members = new ArrayList<>();
        for (Member member : etcdClient.getClusterClient().listMember().get(5, TimeUnit.SECONDS).getMembers()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", member.getName());
            m.put("clientURIs", member.getClientURIs());
            members.add(m);
        }
        result.put("members", members);
        return result;
    }
}
