/*
 * Describes one class to rewrite, its interception points, and how to turn them into a Byte Buddy
 * transformation. typeMatcher turns the ClassMatch from enhanceClass into a matcher. When
 * constructor or instance points exist, define adds a private context field reached through
 * EnhancedInstance. It then routes each matched constructor, instance method and static method to
 * a delegate built from the interceptor's class name. Subclasses supply only the match and the
 * three point arrays. A blank interceptor name stops define with IllegalPluginDefineException.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

import cn.com.belrezo.ext.autoconfigure.plugin.exception.IllegalPluginDefineException;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.StaticMethodsInterceptPoint;
import cn.com.belrezo.ext.autoconfigure.plugin.match.ClassMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.IndirectMatch;
import cn.com.belrezo.ext.autoconfigure.plugin.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.SuperMethodCall;
import net.bytebuddy.implementation.bind.annotation.Morph;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * 一个插件定义：要增强的类（{@link #enhanceClass()}）及其构造方法、实例方法、静态方法的拦截点。
 * 加载插件的程序用 {@link #typeMatcher()} 选出要增强的类，再由 {@link #define} 改写它。
 */
public abstract class ClassEnhancePluginDefine {

    /**
     * 被增强类中存放 {@link EnhancedInstance} 值的字段名
     */
    public static final String CONTEXT_ATTR_NAME = "_$EnhancedClassField_ws";

    /**
     * Must return a NameMatch or an IndirectMatch, since typeMatcher handles only those two kinds.
     */
    public abstract ClassMatch enhanceClass();

    /**
     * Null or an empty array means the constructors are left alone.
     */
    protected abstract ConstructorInterceptPoint[] getConstructorsInterceptPoints();

    protected abstract InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints();

    /**
     * Null or an empty array means no static method is intercepted.
     */
    protected abstract StaticMethodsInterceptPoint[] getStaticMethodsInterceptPoints();

    /**
     * 由 {@link #enhanceClass()} 得到的类匹配器
     */
    public ElementMatcher.Junction<TypeDescription> typeMatcher() {
        ClassMatch match = enhanceClass();
        // A NameMatch becomes an exact name matcher; any other ClassMatch is cast to
        // IndirectMatch, so a third kind throws ClassCastException here.
        if (match instanceof NameMatch) {
            return ElementMatchers.named(((NameMatch) match).getClassName());
        }
        return ((IndirectMatch) match).buildJunction();
    }

    /**
     * 按各拦截点改写被增强的类
     */
    public DynamicType.Builder<?> define(TypeDescription typeDescription, DynamicType.Builder<?> builder,
                                         ClassLoader classLoader) throws IllegalPluginDefineException {
        ConstructorInterceptPoint[] constructorPoints = getConstructorsInterceptPoints();
        InstanceMethodsInterceptPoint[] instancePoints = getInstanceMethodsInterceptPoints();
        StaticMethodsInterceptPoint[] staticPoints = getStaticMethodsInterceptPoints();
        // Null and empty arrays both count as having no points.
        boolean hasConstructorPoints = constructorPoints != null && constructorPoints.length > 0;
        boolean hasInstancePoints = instancePoints != null && instancePoints.length > 0;

        // Static interceptors need no per-object slot, so the field is added only for constructor
        // or instance points. A type already assignable to EnhancedInstance keeps what it has
        // instead of declaring the field a second time.
        if ((hasConstructorPoints || hasInstancePoints) && !typeDescription.isAssignableTo(EnhancedInstance.class)) {
            // FieldAccessor implements the EnhancedInstance methods by reading and writing the
            // private field.
            builder = builder.defineField(CONTEXT_ATTR_NAME, Object.class, Visibility.PRIVATE)
                    .implement(EnhancedInstance.class)
                    .intercept(FieldAccessor.ofField(CONTEXT_ATTR_NAME));
        }
        if (hasConstructorPoints) {
            for (ConstructorInterceptPoint point : constructorPoints) {
                String interceptor = checkInterceptor(point.getConstructorInterceptor());
                // SuperMethodCall runs the original constructor first, and andThen calls the
                // delegate only after it returns normally, so the interceptor sees a built object.
                builder = builder.constructor(point.getConstructorMatcher())
                        .intercept(SuperMethodCall.INSTANCE.andThen(MethodDelegation.withDefaultConfiguration()
                                .to(new ConstructorInter(interceptor, classLoader))));
            }
        }
        if (hasInstancePoints) {
            // If two points match the same method, Byte Buddy uses the one registered last, so an
            // earlier point's interceptor is replaced, not chained.
            for (InstanceMethodsInterceptPoint point : instancePoints) {
                String interceptor = checkInterceptor(point.getMethodsInterceptor());
                // Excluding statics keeps a broad matcher such as named("build") from also hooking
                // a static method of that name.
                ElementMatcher.Junction<MethodDescription> matcher =
                        ElementMatchers.not(ElementMatchers.isStatic()).and(point.getMethodsMatcher());
                // Override-args points bind a Morph OverrideCallable, through which the delegate
                // can call the original with new arguments; other points delegate directly.
                if (point.isOverrideArgs()) {
                    builder = builder.method(matcher).intercept(MethodDelegation.withDefaultConfiguration()
                            .withBinders(Morph.Binder.install(OverrideCallable.class))
                            .to(new InstMethodsInterWithOverrideArgs(interceptor, classLoader)));
                } else {
                    builder = builder.method(matcher).intercept(MethodDelegation.withDefaultConfiguration()
                            .to(new InstMethodsInter(interceptor, classLoader)));
                }
            }
        }
        // A null array is skipped, and an empty one just runs zero times.
        if (staticPoints != null) {
            for (StaticMethodsInterceptPoint point : staticPoints) {
                String interceptor = checkInterceptor(point.getMethodsInterceptor());
                ElementMatcher.Junction<MethodDescription> matcher =
                        ElementMatchers.isStatic().and(point.getMethodsMatcher());
                if (point.isOverrideArgs()) {
                    builder = builder.method(matcher).intercept(MethodDelegation.withDefaultConfiguration()
                            .withBinders(Morph.Binder.install(OverrideCallable.class))
                            .to(new StaticMethodsInterWithOverrideArgs(interceptor)));
                } else {
                    builder = builder.method(matcher).intercept(MethodDelegation.withDefaultConfiguration()
                            .to(new StaticMethodsInter(interceptor)));
                }
            }
        }
        return builder;
    }

    private String checkInterceptor(String interceptor) throws IllegalPluginDefineException {
        // Whitespace-only names fail too, so a name of "  " is rejected. The message names the
        // concrete subclass through getClass().
        if (interceptor == null || interceptor.trim().isEmpty()) {
            throw new IllegalPluginDefineException("no interceptor class name in " + getClass().getName());
        }
        return interceptor;
    }
}
