/*
 * Consumer-activated RouterFactory that builds a new ServiceGroupDubboRouter from the given URL on
 * each getRouter call; NAME holds the string "serviceGroup".
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.group;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.RouterFactory;

@Activate(group = "consumer")
public class ServiceGroupDubboRouterFactory implements RouterFactory {

    public static final String NAME = "serviceGroup";

    @Override
    public Router getRouter(URL url) {
        return new ServiceGroupDubboRouter(url);
    }
}
