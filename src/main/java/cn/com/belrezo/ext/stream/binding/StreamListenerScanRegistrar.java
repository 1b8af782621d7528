/*
 * Spring import registrar triggered by @StreamListenerScan. For each importing class it reads the
 * merged annotation attributes, synthesizes the annotation and adds its packages to a static set.
 * getScanPackages exposes that set to the binding package. It registers no bean definitions of its
 * own.
 */
package cn.com.belrezo.ext.stream.binding;

import cn.com.belrezo.ext.stream.annotation.StreamListenerScan;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class StreamListenerScanRegistrar implements ImportBeanDefinitionRegistrar {

    /**
     * Static and shared across the class loader: packages accumulate from every importing class
     * and every context, duplicates collapse, and nothing clears the set.
     */
    private static final Set<String> SCAN_PACKAGES = Sets.newHashSet();

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, @NotNull BeanDefinitionRegistry registry) {
        // Resolves the importing class by name and reads merged attributes, which also finds the
        // annotation when it is used as a meta-annotation. Assert.notNull fails startup if none is
        // found.
        AnnotationAttributes attrs = AnnotatedElementUtils.getMergedAnnotationAttributes(ClassUtils.resolveClassName(metadata.getClassName(), null), StreamListenerScan.class);
        Assert.notNull(attrs, "未能提取EnableBinding中的Binding信息");
        StreamListenerScan scan = AnnotationUtils.synthesizeAnnotation(attrs, StreamListenerScan.class, ClassUtils.resolveClassName(metadata.getClassName(), null));
        SCAN_PACKAGES.addAll(Arrays.asList(scan.packages()));
    }


    static Set<String> getScanPackages() {
        // Returns the live mutable set, not a copy.
        return SCAN_PACKAGES;
    }

}
