/*
 * Feign client interface without members, listed under order-service by the annotation in
 * package-info.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc.remote;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

@AdvancedFeignClient
public interface RemoteOrderService {
}
