package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.threadpool.ThreadPoolAutoConfiguration;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.apache.dubbo.common.deploy.DeployState;
import org.apache.dubbo.config.spring.context.event.DubboApplicationStateEvent;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.apache.dubbo.rpc.service.EchoService;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class InitServerTest {

    @Test
    void startStopsWhenTheWolfVersionCannotBeRead() {
        // classes from target/classes carry no manifest, so the wolf version reads blank
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(InitServerAutoConfiguration.class))
                .withPropertyValues("server.port=0")
                .run(context -> assertThat(context).getFailure()
                        .hasRootCauseInstanceOf(IllegalStateException.class)
                        .hasStackTraceContaining("wolf"));
    }

    @Configuration
    @Import({InitServerAutoConfiguration.DataSourcePostInitProcessorConfiguration.class,
            ThreadPoolAutoConfiguration.TransmittableThreadLocalConfigurer.class})
    static class Specified {

        @Bean
        static BeanPostProcessorOfSpecified specifiedBeanPostProcessor() {
            return new BeanPostProcessorOfSpecified();
        }

        @Bean
        ApplicationListenerForAsyncSpecified asyncSpecified(BeanPostProcessorOfSpecified processor) {
            return new ApplicationListenerForAsyncSpecified(processor.getAsyncProcessor2BeansMap());
        }

        @Bean
        DataSource dataSource() throws Exception {
            DataSource dataSource = mock(DataSource.class);
            when(dataSource.getConnection()).thenReturn(mock(Connection.class));
            return dataSource;
        }

        @Bean(destroyMethod = "shutdown")
        ExecutorService plainExecutor() {
            return Executors.newSingleThreadExecutor();
        }
    }

    @Test
    void specifiedProcessorsWrapTheirBeansAndAsyncOnesWarmUpAfterRefresh() {
        new ApplicationContextRunner().withUserConfiguration(Specified.class).run(context -> {
            assertThat(context).hasNotFailed();
            assertThat(TtlExecutors.isTtlWrapper(context.getBean("plainExecutor", ExecutorService.class))).isTrue();
            BeanPostProcessorOfSpecified processor = context.getBean(BeanPostProcessorOfSpecified.class);
            assertThat(processor.getAsyncProcessor2BeansMap().values())
                    .anySatisfy(beans -> assertThat(beans).containsKey("dataSource"));
            verify(context.getBean(DataSource.class)).getConnection();
        });
    }

    @Test
    void asyncProcessorFailureDoesNotStopTheStart() {
        AsyncSpecifiedBeanPostProcessor<String> failing = new AsyncSpecifiedBeanPostProcessor<String>() {
            @Override
            public Class<String> getBeanType() {
                return String.class;
            }

            @Override
            public void postProcessAfterInitialization(String bean, String beanName) {
                throw new IllegalStateException("down");
            }
        };
        new ApplicationContextRunner().withUserConfiguration(Specified.class)
                .withBean("failing", AsyncSpecifiedBeanPostProcessor.class, () -> failing)
                .withBean("name", String.class, () -> "x")
                .run(context -> assertThat(context).hasNotFailed());
    }

    @Test
    void dubboEchoServicesAreCalledOnceDubboHasStarted() {
        EchoService echoService = mock(EchoService.class);
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(InitDubboServerAutoConfiguration.class))
                .withBean("echoService", EchoService.class, () -> echoService)
                .run(context -> {
                    // the event only carries the application model; an instance made without its constructor is enough
                    ApplicationModel model = new ObjenesisStd().newInstance(ApplicationModel.class);
                    context.publishEvent(new DubboApplicationStateEvent(model, DeployState.STARTED));
                    verify(echoService, never()).$echo("OK");
                    context.publishEvent(new DubboApplicationStateEvent(model, DeployState.STARTING));
                    verify(echoService).$echo("OK");
                });
    }
}
