/*
 * Extends Spring MVC's annotation-based handler mapping so that a controller can take its request
 * paths and parameter annotations from an interface it implements. isHandler decides which beans
 * are scanned, leaving out interfaces and Feign client types. getMappingForMethod builds each
 * method's mapping from the matching method of an @AdvancedFeignClient interface, and derives any
 * missing path from the interface's simple name and the method name. At request time,
 * getHandlerInternal resolves the handler through the parent class. It then writes annotations
 * found on a superclass or interface method into each MethodParameter's private annotation cache,
 * so argument resolvers see annotations declared only on the interface.
 */
package cn.com.belrezo.ext.autoconfigure.web.mvc;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcProviderScan;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * why?
 * 1.可以实现controller和interface，controller上面可以不用加注解，直接用@Override
 * 2.RequestMapping的path可以放在interface的方法上面，而不用在实现类上重复
 * 3.参数上的requestParam或requestBody等注解也可以加载在interface的方法上而不用在实现类上重复
 * how?
 * 继承RequestMappingHandlerMapping类，并忽略default类型的方法的处理
 */

public class CustomRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    private static final Logger log = LoggerFactory.getLogger(CustomRequestMappingHandlerMapping.class);

    @Override
    protected boolean isHandler(Class<?> beanType) {
        // 在下面的原有条件中去掉存在feign接口和远程接口来源的bean
        // 增加异常捕获
        // 原条件见方法：super.isHandler(beanType)
        try {
            if (AnnotatedElementUtils.hasAnnotation(beanType, Controller.class)) {
                return true;
            } else if (AnnotatedElementUtils.hasAnnotation(beanType, RequestMapping.class)) {
                if (beanType.isInterface()) {
                    // not need deal with interface
                    return false;
                }
                if (AnnotatedElementUtils.hasAnnotation(beanType, FeignClient.class) || AnnotatedElementUtils.hasAnnotation(beanType, AdvancedFeignClient.class)) {
                    // not need deal with feign client
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure while reading annotations is logged, and the bean is skipped instead of
            // aborting the scan of the whole context.
            log.warn("recognition isHandler error, identifying it as not a mvc controller class, beanType:{}", beanType.getName(), e);
            return false;
        }
    }

    /**
     * Returning null here means the method gets no mapping, which is how default interface methods
     * and methods absent from the interface are left unexposed.
     */
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        //检查模式：实现了使用@AdvancedFeignClient注解的接口
        boolean isAdvancedFeignClientMode = false;
        Class[] interfaces = handlerType.getInterfaces();
        int interfaceCntWithFCAnno = 0;
        for (Class clazz : interfaces) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
                // Registration happens for each annotated interface inside the counting loop, so
                // it runs even when the check below then throws.
                RpcProviderScan.registerRpcMonitor(clazz.getName());
                isAdvancedFeignClientMode = true;
                interfaceCntWithFCAnno++;
            }
        }
        // The lookup below stops at the first annotated interface that declares the method, so a
        // second annotated interface would make the resolved path ambiguous.
        if (interfaceCntWithFCAnno > 1) {
            throw new IllegalStateException("the class:" + handlerType.getName() + " can only have one interface annotated with @AdvancedFeignClient");
        }
        // Classes without an @AdvancedFeignClient interface keep Spring's normal mapping, which
        // reads annotations from the implementation.
        if (!isAdvancedFeignClientMode) {
            return super.getMappingForMethod(method, handlerType);
        }
        /**
         * 在@AdvancedFeignClient接口中查找对应的方法
         */
        Method methodInInterface = null;
        for (Class clazz : interfaces) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
                try {
                    // The match is by name and exact parameter types; an overload with other types
                    // throws NoSuchMethodException and the next interface is tried.
                    methodInInterface = clazz.getMethod(method.getName(), method.getParameterTypes());
                    break;
                } catch (NoSuchMethodException e) {
                    //nothing to do
                }
            }
        }
        if (methodInInterface == null) {
            return null;
        }
        /**
         * 如果方法是default不进行处理，返回null
         */
        if (methodInInterface.isDefault()) {
            return null;
        }
        /**
         * 未指定路径时以方法名称作为PathMapping名称
         */
        RequestMappingInfo info = createRequestMappingInfo1(methodInInterface);
        // findMergedAnnotation on the interface method returned nothing, so the path is the plain
        // method name: a method getUser maps under getUser.
        if (info == null) {
            /*
             * 根据接口的方法名称动态生成RequestMapping
             */
            String path = method.getName();
            RequestMapping requestMapping = genRequestMapping(path);
            info = createRequestMappingInfo1(requestMapping, method);
        } else if (info.getPatternsCondition().getPatterns().isEmpty() || StringUtils.isEmpty(info.getPatternsCondition().getPatterns().iterator().next())) {
            /*
             * 根据接口的方法名称动态生成RequestMapping
             */
            String path = method.getName();
            RequestMapping requestMapping = genRequestMapping(path);
            RequestMappingInfo otherInfo = createRequestMappingInfo1(requestMapping, method);
            // The annotation exists but has no path, for example a bare @PostMapping. The
            // generated method-name path comes first in the combine, and the annotation's HTTP
            // method, params and headers are merged into it.
            info = otherInfo.combine(info);
        }
        // The type-level mapping comes from the interface that declared the matched method, not
        // from the implementation class.
        RequestMappingInfo typeInfo = createRequestMappingInfo1(methodInInterface.getDeclaringClass());
        if (typeInfo == null) {
            /**
             * 根据类的名称动态生成RequestMapping
             */
            String path = StringUtils.uncapitalize(methodInInterface.getDeclaringClass().getSimpleName());
            // With no type-level path, the uncapitalized simple name is used: interface UserApi
            // gives userApi, so getUser above ends up under userApi combined with getUser.
            RequestMapping requestMapping = genRequestMapping(path);
            typeInfo = createRequestMappingInfo1(requestMapping, methodInInterface.getDeclaringClass());
        } else if (typeInfo.getPatternsCondition().getPatterns().isEmpty() || StringUtils.isEmpty(typeInfo.getPatternsCondition().getPatterns().iterator().next())) {
            /**
             * 根据类的名称动态生成RequestMapping
             */
            String path = StringUtils.uncapitalize(methodInInterface.getDeclaringClass().getSimpleName());
            RequestMapping requestMapping = genRequestMapping(path);
            RequestMappingInfo otherTypeInfo = createRequestMappingInfo1(requestMapping, methodInInterface.getDeclaringClass());
            typeInfo = otherTypeInfo.combine(typeInfo);
        }
        // The type info goes first so that its path becomes the prefix of the method path.
        info = typeInfo.combine(info);
        return info;
    }

    private RequestMapping genRequestMapping(String path) {
        return new RequestMapping() {
            @Override
            public String[] value() {
                return new String[]{path};
            }

            @Override
            public String[] path() {
                return value();
            }

            @Override
            public RequestMethod[] method() {
                return new RequestMethod[0];
            }

            @Override
            public String[] params() {
                return new String[0];
            }

            @Override
            public String[] headers() {
                return new String[0];
            }

            @Override
            public String[] consumes() {
                return new String[0];
            }

            @Override
            public String[] produces() {
                return new String[0];
            }

            @Override
            public String name() {
                return "";
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return RequestMapping.class;
            }
        };
    }

    /**
     * Uses the given annotation as is. The custom condition comes from the type or method hook
     * that matches the element's kind, and a null annotation yields null.
     */
    private RequestMappingInfo createRequestMappingInfo1(RequestMapping requestMapping, AnnotatedElement element) {
        RequestCondition<?> condition = (element instanceof Class ?
                getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
        return (requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null);
    }

    private RequestMappingInfo createRequestMappingInfo1(AnnotatedElement element) {
        // The merged lookup also picks up composed annotations such as @GetMapping and their
        // aliased attributes.
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);
        RequestCondition<?> condition = (element instanceof Class ?
                getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
        return (requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null);
    }


    /**
     * Runs on every request after the parent has chosen the handler; a null handler or null
     * parameter array is passed through unchanged.
     */
    @Override
    protected HandlerMethod getHandlerInternal(HttpServletRequest request) throws Exception {

        HandlerMethod handlerMethod = super.getHandlerInternal(request);
        if (handlerMethod == null) {
            return handlerMethod;
        }
        MethodParameter[] parameters = handlerMethod.getMethodParameters();
        if (parameters == null) {
            return handlerMethod;
        }
        // Any reflection failure here propagates as an exception from handler lookup.
        injectParameterAnnotations(parameters);
        return handlerMethod;
    }

    /**
     * method.getParameterAnnotations()的时候才初始化parameterAnnotations,否则parameterAnnotations默认初始值为null
     * return this.parameterAnnotations or (this.parameterAnnotations = storeParamAnnotations())
     */
    private void injectParameterAnnotations(MethodParameter[] parameters) throws IllegalAccessException, InvocationTargetException {
        // Fills MethodParameter's lazily cached annotations before anything reads them. Per the
        // comment above, getParameterAnnotations only computes them while that field is still
        // null.
        for (MethodParameter methodParameter : parameters) {
            Method method = methodParameter.getMethod();
            if (method == null) {
                continue;
            }
            // The field is looked up on the runtime class, because the parameter objects are
            // usually subclasses of MethodParameter.
            Field field = ReflectionUtils.findField(methodParameter.getClass(), "parameterAnnotations");
            field.setAccessible(true);
            // A filled cache means the annotations were already computed, either here or by Spring
            // itself, so the parameter is skipped.
            if (field.get(methodParameter) != null) {
                continue;
            }
            // 判断方法的继承体系是否标注了request mapping
            Method requestMappingAnnotatedMethod = null;
            // An implementation method that carries its own mapping annotation keeps its own
            // parameter annotations.
            if (isRequestMappingAnnotated(method)) {
                requestMappingAnnotatedMethod = null;
            } else {
                Class[] interfaces = method.getDeclaringClass().getInterfaces();
                Class superClass = method.getDeclaringClass().getSuperclass();
                List<Class> classesToSearch = new ArrayList<Class>();
                // The superclass is searched before the directly implemented interfaces, and the
                // first method found with a mapping annotation wins; Object is skipped.
                if (superClass != null && superClass != Object.class) {
                    classesToSearch.add(superClass);
                }
                classesToSearch.addAll(Arrays.asList(interfaces));
                for (Class clazz : classesToSearch) {
                    try {
                        // getMethod also finds public methods inherited by that class, so an
                        // ancestor of the superclass can supply the match.
                        Method superMethod = clazz.getMethod(method.getName(), method.getParameterTypes());
                        if (isRequestMappingAnnotated(superMethod)) {
                            requestMappingAnnotatedMethod = superMethod;
                            break;
                        }
                    } catch (NoSuchMethodException e) {
                        // A type without the method simply moves the search on to the next
                        // candidate.
                        requestMappingAnnotatedMethod = null;
                    }
                }
            }
            if (requestMappingAnnotatedMethod == null) {
                continue;
            }
            Annotation[] parameterAnnotations = null;
            Annotation[][] annotationArray = requestMappingAnnotatedMethod.getParameterAnnotations();
            // A return-type parameter has index -1 and so falls through to an empty annotation
            // array.
            if (methodParameter.getParameterIndex() >= 0 && methodParameter.getParameterIndex() < annotationArray.length) {
                Method adaptAnnotationArrayMethod = ReflectionUtils.findMethod(methodParameter.getClass(), "adaptAnnotationArray",
                        new Class[]{Annotation[].class});
                adaptAnnotationArrayMethod.setAccessible(true);
                // adaptAnnotationArray lets the parameter's own class process the raw interface
                // annotations, for example to synthesize alias-aware versions.
                parameterAnnotations = (Annotation[]) adaptAnnotationArrayMethod.invoke(methodParameter, (Object) annotationArray[methodParameter.getParameterIndex()]);
            } else {
                parameterAnnotations = new Annotation[0];
            }
            // The interface annotations replace the implementation's parameter annotations
            // entirely for this parameter.
            field.set(methodParameter, parameterAnnotations);
            // Calls the accessor once the cache has been written, so it returns the injected
            // array.
            methodParameter.getParameterAnnotations();
        }
    }

    private boolean isRequestMappingAnnotated(Method m) {
        Annotation[] annotations = m.getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation instanceof RequestMapping
                    || annotation.annotationType().getAnnotation(RequestMapping.class) != null) {
                return true;
            }
        }
        return false;
    }
}
