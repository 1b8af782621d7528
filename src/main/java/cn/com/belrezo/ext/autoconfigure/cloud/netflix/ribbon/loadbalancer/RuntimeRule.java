/*
 * Load-balancing rule that builds one FilterBasedRule delegate, chosen by the
 * talrevex.ribbon.loadbalance.type property (default weighted round robin), and forwards every
 * choose call to it. initWithNiwsConfig stores the client config that init passes on. On the first
 * setLoadBalancer call, the filters are collected from the main context's beans, sorted by @Order,
 * and init is run. init climbs to the web server context, reads the property, builds the delegate
 * and registers this rule for environment changes. A change event that names the property reruns
 * init and swaps the delegate.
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
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * Ribbon runtime loadbalance <code>talrevex.ribbon.loadbalance.type=[weightedRoundRobin, weightedRandom, weightedLeastConnection, leastactive]</code>
 *
 */
public class RuntimeRule extends AbstractLoadBalancerRule implements ApplicationListener<EnvironmentChangeEvent>{

    private static Logger log = LoggerFactory.getLogger(RuntimeRule.class);

    //loadbalance type strategy
    private static final String RIBBON_LOADBALANCE_TYPE_KEY = "talrevex.ribbon.loadbalance.type";

    /**
     * volatile because init replaces it on reload while other threads call choose.
     */
    private volatile IRule delegate;

    private IClientConfig clientConfig;
    /**
     * Empty by default, so init always passes a non-null list to the delegate constructors.
     */
    private List<RibbonServerListFilter> ribbonServerListFilters = Collections.emptyList();

    @Resource
    public ApplicationContext applicationContext;

    public RuntimeRule() {}

    @Autowired(required = false)
    public void setRibbonServerListFilters(List<RibbonServerListFilter> ribbonServerListFilters) {
        if (ribbonServerListFilters != null) {
            this.ribbonServerListFilters = ribbonServerListFilters;
        }
    }

    @PostConstruct
    public void init() {
        ApplicationContext tempContext = applicationContext;
        // Walks from the current context up through its parents. It stops at the first
        // WebServerApplicationContext, or with null when the chain ends without one.
        while (true) {
            if (tempContext instanceof WebServerApplicationContext) {
                break;
            }
            if (tempContext != null) {
                tempContext = tempContext.getParent();
                continue;
            }
            break;
        }
        // When no web server context is found, the original context is kept and its environment is
        // read below.
        if (tempContext != null && tempContext instanceof WebServerApplicationContext) {
            applicationContext = tempContext;
        } else {
            log.warn("[NOTIFYME] can not find valid applicationContext, will use weightedRoundRobin.");
        }

        String loadBalanceType = applicationContext.getEnvironment().getProperty(RIBBON_LOADBALANCE_TYPE_KEY, "weightedRoundRobin");
        FilterBasedRule temp;
        // Any unrecognised value falls through to weighted round robin, and "leastactive" is an
        // alias for weighted least connection.
        if ("weightedRoundRobin".equals(loadBalanceType)) {
            temp = new WeightedRoundRobinRule(getLoadBalancer(), ribbonServerListFilters);
        } else if ("weightedRandom".equals(loadBalanceType)) {
            temp = new WeightedRandomRule(getLoadBalancer(), ribbonServerListFilters);
        } else if ("weightedLeastConnection".equals(loadBalanceType)
                || "leastactive".equals(loadBalanceType)) {
            temp = new WeightedLeastConnectionRule(getLoadBalancer(), ribbonServerListFilters);
        } else {
            temp = new WeightedRoundRobinRule(getLoadBalancer(), ribbonServerListFilters);
        }
        // clientConfig is whatever initWithNiwsConfig last stored, so that call must come first
        // for the delegate to receive it.
        temp.initWithNiwsConfig(clientConfig);
        // The field is assigned only after the delegate is fully built and configured, so choose
        // sees either the old or the new rule.
        delegate = temp;

        if (applicationContext instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) applicationContext).addApplicationListener(this);
        } else {
            log.warn("Not found ConfigurableWebApplicationContext, {} will no be refreshable",
                    RIBBON_LOADBALANCE_TYPE_KEY);
        }
    }

    @Override
    public void onApplicationEvent(EnvironmentChangeEvent event) {
        // Only events whose changed keys include the type property rebuild the delegate; the
        // rebuild reuses the current filters, client config and load balancer.
        if (event.getKeys() != null && event.getKeys().contains(RIBBON_LOADBALANCE_TYPE_KEY)) {
            init(); // reload
            return;
        }
    }

    @Override
    public Server choose(Object key) {
        Server server = delegate.choose(key);
        return server;
    }

    /**
     * Only stores the config; it reaches a delegate when init next runs.
     */
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        super.setLoadBalancer(lb);
        // Runs only while no delegate exists. The filters are rebuilt from the main context's
        // beans, replacing any injected list.
        if (delegate == null) {
            applicationContext = MainApplicationContextHolder.getApplicationContext();
            if(applicationContext == null) {//子上下文启动时序问题，暂时先用主上下文
                log.warn("[NOTIFYME]applicationContext is null, will not be here");
                // The delegate stays unset in this case, and the load balancer is stored only on
                // this rule.
                return;
            }
            ribbonServerListFilters = new ArrayList<RibbonServerListFilter>(MainApplicationContextHolder.getApplicationContext().getBeansOfType(RibbonServerListFilter.class).values());
            // in the filters' @Order, as the injected list of setRibbonServerListFilters is
            AnnotationAwareOrderComparator.sort(ribbonServerListFilters);
            init();
        }
        // Every call, including later ones, also points the existing delegate at the new load
        // balancer.
        delegate.setLoadBalancer(lb);
    }
}
