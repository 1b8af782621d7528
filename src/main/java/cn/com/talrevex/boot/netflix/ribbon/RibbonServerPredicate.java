package cn.com.talrevex.boot.netflix.ribbon;

import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.function.Predicate;

/**
 * ribbon选择server时的过滤条件，返回false的server不会被选中；所有此类型的bean须同时满足
 */
@FunctionalInterface
public interface RibbonServerPredicate extends Predicate<DiscoveryEnabledServer> {
}
