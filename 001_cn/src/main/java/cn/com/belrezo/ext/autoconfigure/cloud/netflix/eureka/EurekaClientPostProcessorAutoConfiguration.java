/*
 * Registers the Eureka bean-definition-registry and auto-registration post-processors; the factory
 * methods are static so Spring can create these post-processors early without instantiating this
 * configuration class.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EurekaClientPostProcessorAutoConfiguration {

  @Bean
  public static EurekaClientBeanDefinitionRegistryPostProcessor eurekaClientBeanDefinitionRegistryPostProcessor(){
    return new EurekaClientBeanDefinitionRegistryPostProcessor();
  }

  @Bean
  public static EurekaAutoServiceRegistrationPostProcessor eurekaAutoServiceRegistrationPostProcessor(){
    return new EurekaAutoServiceRegistrationPostProcessor();
  }



}
