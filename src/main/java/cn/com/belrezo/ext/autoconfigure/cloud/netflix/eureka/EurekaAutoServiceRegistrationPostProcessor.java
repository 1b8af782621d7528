/*
 * After the EurekaAutoServiceRegistration bean is initialized, decides whether to replace it with
 * a proxy. It does so only when the WebServerInitializedEvent class, the servlet API and the
 * bean's onApplicationEvent(WebServerInitializedEvent) method are all found; otherwise the bean is
 * returned as is and a warning is logged. The proxy delegates every call except the auto-start
 * query to the original bean.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaAutoServiceRegistration;

/**
 * 延迟注册eureka特性：在web container可用时代理EurekaAutoServiceRegistration，使isAutoStartup返回false，不自动注册
 */
public class EurekaAutoServiceRegistrationPostProcessor implements
    SpecifiedBeanPostProcessor<EurekaAutoServiceRegistration> {
  private static final Logger logger = LoggerFactory.getLogger(EurekaAutoServiceRegistrationPostProcessor.class);
  @Override
  public Class<EurekaAutoServiceRegistration> getBeanType() {
    return EurekaAutoServiceRegistration.class;
  }

  @Override
  public Object postProcessBeforeInitialization(EurekaAutoServiceRegistration bean, String beanName) throws BeansException {
    return bean;
  }

  @Override
  public Object postProcessAfterInitialization(EurekaAutoServiceRegistration bean, String beanName) throws BeansException {
    // Any missing class or method sets canAop to false, which leaves the bean unproxied.
    boolean canAop = true;
    try {
      //check WebServerInitializedEvent exists
      Class.forName("org.springframework.boot.web.context.WebServerInitializedEvent");
      //servlet
      Class.forName("javax.servlet.Servlet");
      //check method: the registration listens to the web server initialized event
      EurekaAutoServiceRegistration.class.getDeclaredMethod("onApplicationEvent",new Class[]{WebServerInitializedEvent.class});
    } catch (NoSuchMethodException | ClassNotFoundException e) {
      canAop = false;
    }
    if (!canAop) {
      logger.warn("检测到没有启用web container，不会自动启用延迟注册eureka特性");
      return bean;
    }

    ProxyFactory proxy = new ProxyFactory();
    proxy.setTarget(bean);
    proxy.addAdvice(new EurekaAutoServiceRegistrationMethodInterceptor());
    return proxy.getProxy();

  }

  @Override
  public int getOrder() {
    return 0;
  }

  private static class EurekaAutoServiceRegistrationMethodInterceptor implements MethodInterceptor{

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
      // Answering false means the Spring lifecycle does not start the registration automatically
      // when the context refreshes; every other method, start included, reaches the target.
      if (invocation.getMethod().getName().equals("isAutoStartup")) {
        return false;
      }else{
        return invocation.proceed();
      }
    }
  }
}
