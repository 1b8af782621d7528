package cn.com.belrezo.ext.autoconfigure.devtools;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.devtools.classpath.ClassPathFileSystemWatcher;
import org.springframework.boot.devtools.classpath.PatternClassPathRestartStrategy;
import org.springframework.boot.devtools.filewatch.ChangedFile;
import org.springframework.boot.devtools.restart.ConditionalOnInitializedRestarter;
import org.springframework.boot.devtools.restart.classloader.RestartClassLoader;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 此处，硬性指定只有在restarter已初始化的情况下，restart相关的配置才生效；未配置spring.devtools.restart.enabled时默认开启。
 */
@Configuration
@ConditionalOnClass({Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
@ConditionalOnWebApplication
public class DevToolsAutoConfiguration {


    // ---------------------------------- devtools restartor -------------------------------------------

    @ConditionalOnClass(RestartClassLoader.class)
    @ConditionalOnInitializedRestarter
    @ConditionalOnProperty(prefix = "spring.devtools.restart", name = "enabled", matchIfMissing = true)
    static class TalrevexDevToolsRestartConfiguration {

        /**
         * 将ClassPathRestartStrategy无效化
         */
        @Bean
        public static SpecifiedBeanPostProcessor classPathRestartStrategyPostProcessor() {
            // The bean method is static so that Spring can build this post-processor without first
            // creating the enclosing configuration instance.
            return new SpecifiedBeanPostProcessor<ClassPathFileSystemWatcher>() {

                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public Class<ClassPathFileSystemWatcher> getBeanType() {
                    return ClassPathFileSystemWatcher.class;
                }

                // Swapping the field before initialization means the watcher's own setup already
                // sees the replacement strategy.
                @Override
                public Object postProcessBeforeInitialization(ClassPathFileSystemWatcher bean, String beanName) throws BeansException {
                    // 屏蔽掉restartStrategy，确保restart时不会引起服务重启。

                    Field field = ReflectionUtils.findField(bean.getClass(), "restartStrategy");
                    // The field is set accessible before ReflectionUtils.setField writes it;
                    // findField also searches superclasses.
                    field.setAccessible(true);
                    String[] excludes = new String[]{"/**"};
                    PatternClassPathRestartStrategy s = new PatternClassPathRestartStrategy(excludes) {
                        @Override
                        public boolean isRestartRequired(ChangedFile file) {
                            return false;
                        }
                    };
                    // Overwrites the field on this watcher instance, so no changed classpath file
                    // is reported as needing a restart.
                    ReflectionUtils.setField(field, bean, s);
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(ClassPathFileSystemWatcher bean, String beanName) throws BeansException {
                    return bean;
                }
            };
        }

        /**
         * This bean exists only under the restart configuration; the filter configuration below
         * injects it optionally.
         */
        @Bean
        public ClassPathChangedFilesContainer classPathChangedFilesContainer(ApplicationContext applicationContext) {
            return new ClassPathChangedFilesContainer(applicationContext);
        }

    }


    // ---------------------------------- devtools filters -------------------------------------------

    @Configuration
    @ConditionalOnClass({Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class})
    @ConditionalOnWebApplication
    public static class BootDevToolsFilterConfiguration {

        @Resource
        private ApplicationContext applicationContext;

        // Stays null when the restarter is not initialized or restart is disabled, and is then
        // passed to the filter as null.
        @Autowired(required = false)
        private ClassPathChangedFilesContainer classPathChangedFilesContainer;

        @Bean
        public FilterRegistrationBean bootDevToolsFilterConfigurer() {
            BootDevToolsFilter filter = new BootDevToolsFilter(applicationContext, classPathChangedFilesContainer);
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<>();
            // Any path below /devtools/, such as /devtools/a/b, reaches the filter; other paths
            // bypass it.
            urlPatterns.add("/devtools/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // REQUEST only: forwards, includes, error and async dispatches to these paths skip the
            // filter.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // One step after the highest precedence, so it runs before filters with larger order
            // values.
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
            return registrationBean;
        }

    }

}
