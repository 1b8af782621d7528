/*
 * Serves one HTTP page that calls a Dubbo interface through one of two remote references, and
 * exports two implementations of that interface, told apart by group. The request's group
 * parameter picks the reference. The call then reaches the provider of the matching group, and
 * both providers build the reply with the shared answer method. Replies therefore differ only in
 * the group word and in what the provider's RpcContext holds.
 */
package cn.com.belrezo.example;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.apache.dubbo.rpc.RpcContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host page that calls the host's Dubbo service: group "demo" declares perf-test support, group
 * "plain" does not. The answer tells the provider thread, the caller name and the perf-test mark.
 */
@RestController
@EnableDubbo(scanBasePackages = "cn.com.belrezo.example")
public class DubboDemoController {

    /**
     * check=false lets the context start while no provider is available yet. scope="remote" makes
     * the call go over the network even though both providers live in this JVM.
     */
    @DubboReference(group = "demo", check = false, scope = "remote")
    private DubboDemoService demoService;

    @DubboReference(group = "plain", check = false, scope = "remote")
    private DubboDemoService plainService;

    @GetMapping("/demo/dubbo")
    public String call(@RequestParam("name") String name, @RequestParam(value = "group", defaultValue = "demo") String group) {
        // Any group other than "plain", including an unknown one, goes to the demo reference.
        return ("plain".equals(group) ? plainService : demoService).hello(name);
    }

    /**
     * Only this provider carries the isPerfTestSupportted=true parameter in its exported settings.
     */
    @DubboService(group = "demo", parameters = {"isPerfTestSupportted", "true"})
    public static class DemoServiceImpl implements DubboDemoService {
        @Override
        public String hello(String name) {
            return answer("demo", name);
        }
    }

    @DubboService(group = "plain")
    public static class PlainServiceImpl implements DubboDemoService {
        @Override
        public String hello(String name) {
            return answer("plain", name);
        }
    }

    /**
     * Reads the RpcContext of the provider call being served. A missing "application" attachment
     * prints as "null". The attachment keys are put in a TreeSet so they always appear in sorted
     * order.
     */
    static String answer(String group, String name) {
        return "hello " + name + " from " + group + " thread=" + Thread.currentThread().getName()
                + " caller=" + RpcContext.getContext().getAttachment("application")
                + " perfTest=" + InternalPerfTestContext.isCurrentInPerfTestMode()
                + " attachments=" + new java.util.TreeSet<>(RpcContext.getContext().getObjectAttachments().keySet());
    }
}
