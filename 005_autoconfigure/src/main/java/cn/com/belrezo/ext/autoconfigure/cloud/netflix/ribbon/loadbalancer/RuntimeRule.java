/*
 * Wraps a FilterBasedRule chosen at runtime from the property talrevex.ribbon.loadbalance.type and
 * forwards each choose call to it. init builds the delegate from the Environment of the nearest
 * web application context, passing the load balancer, client config and server-list filters held
 * here. initWithNiwsConfig and the filter setter must therefore run before init for their values
 * to reach the delegate. When an EnvironmentChangeEvent names that property, init runs again and
 * swaps in a new delegate. setLoadBalancer also runs init if the post-construct step has not yet
 * built a delegate.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * 可以在发布系统中配置不同的参数，不需要重新发布服务
 *
 *
 */
public class RuntimeRule extends AbstractLoadBalancerRule implements ApplicationListener<EnvironmentChangeEvent> {

    private static Logger log = LoggerFactory.getLogger(RuntimeRule.class);

    private static final String RIBBON_LOADBALANCE_TYPE_KEY = "talrevex.ribbon.loadbalance.type";

    /**
     * Replaced whole by init, possibly on an event thread, while choose reads it; volatile makes
     * the new rule visible to callers.
     */
    private volatile IRule delegate;

    private IClientConfig clientConfig;

    /**
     * Starts as an empty list so the rules always receive a non-null filter list.
     */
    private List<RibbonServerListFilter> ribbonServerListFilters = Collections.emptyList();


    /**
     * 当且仅当ribbonServerListFilters存在的时候，才赋予ribbonServerListFilters，避免空值覆盖；
     * @param ribbonServerListFilters
     */
    @Autowired(required = false)
    public void setRibbonServerListFilters(List<RibbonServerListFilter> ribbonServerListFilters) {
        if(ribbonServerListFilters != null) {
            this.ribbonServerListFilters = ribbonServerListFilters;
        }
    }

    @Resource
    public ApplicationContext applicationContext;

    @PostConstruct
    public void init(){
        // 沿父容器向上查找ConfigurableWebApplicationContext
        ApplicationContext tempContext = applicationContext;
        // Walks up the parent chain so the property is read from, and the listener registered on,
        // the web context. If no ancestor is a web context, the injected context is kept.
        while (tempContext != null && !(tempContext instanceof ConfigurableWebApplicationContext)) {
            tempContext = tempContext.getParent();
        }
        if(tempContext instanceof ConfigurableWebApplicationContext){
            applicationContext =tempContext;
        }
        String loadBalanceType = applicationContext.getEnvironment().getProperty(RIBBON_LOADBALANCE_TYPE_KEY,"weightedRoundRobin");
        FilterBasedRule temp ;
        // Unknown values fall back to weighted round robin, the same as the default; leastactive
        // is an alias for weightedLeastConnection.
        if("weightedRoundRobin".equals(loadBalanceType)){
            temp = new WeightedRoundRobinRule(getLoadBalancer(),ribbonServerListFilters);
        }else if("weightedRandom".equals(loadBalanceType)){
            temp = new WeightedRandomRule(getLoadBalancer(),ribbonServerListFilters);
        }else if("weightedLeastConnection".equals(loadBalanceType) || "leastactive".equals(loadBalanceType)){
            temp = new WeightedLeastConnectionRule(getLoadBalancer(),ribbonServerListFilters);
        }else{
            temp = new WeightedRoundRobinRule(getLoadBalancer(),ribbonServerListFilters);
        }
        // Passes the config saved by initWithNiwsConfig; if that has not run yet, the delegate
        // gets null.
        temp.initWithNiwsConfig(clientConfig);

        delegate = temp;

        // Registers this rule so later property changes rebuild the delegate; without a web
        // context the chosen type stays fixed for the life of the process.
        if (applicationContext instanceof ConfigurableWebApplicationContext) {
            ((ConfigurableWebApplicationContext) tempContext).addApplicationListener(this);
        } else {
            log.warn("Not found ConfigurableWebApplicationContext, {} will no be refreshable", RIBBON_LOADBALANCE_TYPE_KEY);
        }
    }

    @Override
    public void onApplicationEvent(EnvironmentChangeEvent event) {
        // Events that do not list the load-balance key are ignored, so unrelated refreshes keep
        // the current delegate and its state.
        if (event.getKeys() == null || !event.getKeys().contains(RIBBON_LOADBALANCE_TYPE_KEY)) {
            return;
        }
        init();
    }

    @Override
    public Server choose(Object key) {
        Server server = delegate.choose(key);
        return server;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        super.setLoadBalancer(lb);
        // When the load balancer is set before @PostConstruct has run, the context and filters are
        // fetched from MainApplicationContextHolder and init is run here.
        if(null == delegate){
            // @PostConstruct 注入没有赶上 setLoadBalancer 的调用
            this.applicationContext = MainApplicationContextHolder.getApplicationContext();
            if(this.applicationContext == null){
                log.warn("[NOTIFYME]applicationContext is null, will not be here");
                return;
            }
            // Filters collected this way come in the order getBeansOfType returns them, not sorted
            // by their @Order annotations.
            this.ribbonServerListFilters = new ArrayList<>(MainApplicationContextHolder.getApplicationContext().getBeansOfType(RibbonServerListFilter.class).values());
            init();
        }
        // On the @PostConstruct path the delegate was built before any load balancer was set, so
        // this call supplies it.
        delegate.setLoadBalancer(lb);
    }

}
