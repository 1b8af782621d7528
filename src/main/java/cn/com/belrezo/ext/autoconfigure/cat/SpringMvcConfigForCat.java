/*
 * Registers the CAT RPC interceptor for every request path in a servlet web application when the
 * servlet API, CAT and OpenFeign's FeignClient are on the classpath. The interceptor bean comes
 * from importing its class and is injected here.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import com.dianping.cat.Cat;

import javax.annotation.Resource;
import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * cat rpc 拦截器
 *
 * @see CatRpcHandlerInterceptor
 */
@Configuration
@ConditionalOnClass({Servlet.class, Cat.class, FeignClient.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import(CatRpcHandlerInterceptor.class)
public class SpringMvcConfigForCat extends WebMvcConfigurerAdapter implements Ordered {

    @Resource
    private CatRpcHandlerInterceptor catRpcHandlerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(catRpcHandlerInterceptor).addPathPatterns("/**");
    }

    @Override
    public int getOrder() {
        // Lower values sort first among MVC configurers, so this interceptor is added ahead of
        // those from configurers with higher order values.
        return -100;
    }
}
