/*
 * This auto-configuration is ordered first. It creates the specified-bean post processor and
 * passes that processor's processor-to-beans map to the bootstrap listener, which runs the
 * processors after Dubbo starts. When the EchoService class is present, it also registers a
 * processor for EchoService beans that makes one echo call on each.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.dubbo.core.DubboSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.dubbo.init.DubboBootstrapListenerForAsyncSpecified;

import org.apache.dubbo.rpc.service.EchoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@AutoConfigureOrder(value = Ordered.HIGHEST_PRECEDENCE)
public class InitDubboServerAutoConfiguration {

  private static Logger logger = LoggerFactory.getLogger(InitDubboServerAutoConfiguration.class);

  @Bean
  public DubboBeanPostProcessorOfSpecified dubboBeanPostProcessorOfSpecified() {
    return new DubboBeanPostProcessorOfSpecified();
  }

  @Bean
  @ConditionalOnClass(name = "org.apache.dubbo.rpc.service.EchoService")
  public DubboBootstrapListenerForAsyncSpecified dubboBootstrapListenerForAsyncSpecified(
      DubboBeanPostProcessorOfSpecified dubboBeanPostProcessorOfSpecified) {
    // The listener is given only the map, not the post processor itself.
    return new DubboBootstrapListenerForAsyncSpecified(dubboBeanPostProcessorOfSpecified.getDubboAsyncProcessor2BeansMap());
  }

  @Configuration
  @ConditionalOnClass(EchoService.class)
  public static class DubboPostProcessorConfiguration {

    @Bean
    public DubboSpecifiedBeanPostProcessor dubboPostProcessorConfigurer() {
      // getBeanType names the bean type this processor applies to, here EchoService.
      return new DubboSpecifiedBeanPostProcessor<EchoService>() {
        @Override
        public Class<EchoService> getBeanType() {
          return EchoService.class;
        }

        @Override
        public void postProcessAfterInitialization(EchoService echoService, String beanName) {
          try {
            // Makes one $echo("OK") call per bean; an Exception is logged here and not rethrown,
            // so the listener's own warn branch is not reached for it.
            echoService.$echo("OK");
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }

      };

    }
  }
}
