/*
 * Activated on the Dubbo consumer side, it builds a new PerfTestDubboRouter for each URL that
 * Dubbo passes to getRouter.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.dubbo;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.RouterFactory;

@Activate(group = "consumer")
public class PerfTestDubboRouterFactory implements RouterFactory {
    @Override
    public Router getRouter(URL url) {
        return new PerfTestDubboRouter(url);
    }
}
