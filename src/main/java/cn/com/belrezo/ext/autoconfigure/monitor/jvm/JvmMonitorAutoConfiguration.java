/*
 * Registers the JVM monitoring beans without conditions and binds the JVM monitor properties for
 * them to use. Every bean here is created whenever this configuration is loaded.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.alert.FGCAlerter;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * jvm监控：gc频次告警和线程池耗尽告警
 */
@Configuration
@EnableConfigurationProperties(TalrevexJvmMonitorProperties.class)
public class JvmMonitorAutoConfiguration {

    @Bean
    public JvmAlertComponent jvmAlertComponent() {
        return new JvmAlertComponent();
    }

    @Bean
    public FGCAlerter fgcAlerter() {
        return new FGCAlerter();
    }

    @Bean
    public GcMonitor gcMonitor() {
        return new GcMonitor();
    }

    @Bean
    public TalrevexThreadpoolExhaustedEventListener talrevexThreadpoolExhaustedEventListener() {
        return new TalrevexThreadpoolExhaustedEventListener();
    }
}
