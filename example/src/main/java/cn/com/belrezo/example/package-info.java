/**
 * The interfaces here are provided by the application belrezo-example.
 */
@AdvancedFeignClient("belrezo-example")
package cn.com.belrezo.example;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
