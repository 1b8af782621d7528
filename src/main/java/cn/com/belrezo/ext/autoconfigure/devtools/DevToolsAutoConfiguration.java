/*
 * Wires the devtools hot-restart endpoints into a web application. The nested restart
 * configuration applies only when devtools' RestartClassLoader is present, its Restarter is
 * initialized and spring.devtools.restart.enabled is not false. It replaces the restart strategy
 * of devtools' ClassPathFileSystemWatcher with one that never reports a restart as required, and
 * registers a ClassPathChangedFilesContainer. Depending on the web application type, the servlet
 * or the reactive nested configuration builds the matching filter. Each injects the container
 * optionally, so when the restart configuration did not apply the filter receives null and reports
 * restart as unavailable.
 */
package cn.com.belrezo.ext.autoconfigure.devtools;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.DispatcherType;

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
import org.springframework.core.annotation.Order;
import org.springframework.util.ReflectionUtils;

@Configuration
@ConditionalOnWebApplication
public class DevToolsAutoConfiguration {


    /**
     * Every condition must hold; matchIfMissing means an unset enabled property counts as enabled.
     */
    @ConditionalOnClass(RestartClassLoader.class)
    @ConditionalOnInitializedRestarter
    @ConditionalOnProperty(prefix = "spring.devtools.restart", name = "enabled", matchIfMissing = true)
    static class  TalrevexDevToolsRestartConfiguration {

        /**
         * Declared static so the post-processor can be created early, without first instantiating
         * the enclosing configuration class.
         */
        @Bean
        public static SpecifiedBeanPostProcessor classPathRestartStrategyPostProcessor(){

            return new SpecifiedBeanPostProcessor<ClassPathFileSystemWatcher>() {

                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public Class<ClassPathFileSystemWatcher> getBeanType() {
                    return ClassPathFileSystemWatcher.class;
                }

                @Override
                public Object postProcessBeforeInitialization(ClassPathFileSystemWatcher bean, String beanName) throws BeansException {
                    // ReflectionUtils.findField searches the class and its superclasses by name,
                    // so this depends on the watcher having a field called restartStrategy.
                    Field field = ReflectionUtils.findField(bean.getClass(), "restartStrategy");
                    field.setAccessible(true);

                    // 将PatternClassPathRestartStrategy.isRestartRequired()方法重写，该方法决定了是否触发热重启
                    String[] excludes = { "/**" };
                    // 不触发重启，
                    PatternClassPathRestartStrategy s = new PatternClassPathRestartStrategy(excludes) {

                        @Override
                        public boolean isRestartRequired(ChangedFile file) {
                            // Returning false for every changed file means devtools' watcher never
                            // judges a change to need a restart on its own; restarts are left to
                            // the filters' restart endpoint.
                            return false;
                        }
                    };

                    // Swapped in before the watcher's initialization callbacks run, so the watcher
                    // starts with the replacement strategy.
                    ReflectionUtils.setField(field, bean, s);
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(ClassPathFileSystemWatcher bean, String beanName) throws BeansException {
                    return bean;
                }
            };
        }

        @Bean
        public ClassPathChangedFilesContainer classPathChangedFilesContainer(ApplicationContext applicationContext){
            return new ClassPathChangedFilesContainer(applicationContext);
        }
    }



    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class BootDevToolsServletFilterConfiguration {

        @Resource
        private ApplicationContext applicationContext;

        /**
         * Optional injection: outside the restart configuration no container bean exists and the
         * field stays null.
         */
        @Autowired(required = false)
        private ClassPathChangedFilesContainer classPathChangedFilesContainer;

        @Bean
        public FilterRegistrationBean bootDevToolsFilterConfigurer() {
            BootDevToolsFilter filter = new BootDevToolsFilter(applicationContext, classPathChangedFilesContainer);
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<>();
            // One pattern covers both endpoints; other paths under /devtools are passed on by the
            // filter itself.
            urlPatterns.add("/devtools/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // Only direct client requests are filtered; forwards, includes and error dispatches
            // are not.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Integer.MIN_VALUE + 1, which places this filter ahead of nearly every other
            // registered filter.
            registrationBean.setOrder(-2147483647);
            return registrationBean;
        }
    }

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public static class BootDevToolsReactiveFilterConfiguration {

        @Resource
        private ApplicationContext applicationContext;

        @Autowired(required = false)
        private ClassPathChangedFilesContainer classPathChangedFilesContainer;

        @Bean
        @Order(-2147483647)
        public BootDevToolsReactiveFilter bootDevToolsReactiveFilter() {
           return new BootDevToolsReactiveFilter(applicationContext, classPathChangedFilesContainer);
        }
    }


}
