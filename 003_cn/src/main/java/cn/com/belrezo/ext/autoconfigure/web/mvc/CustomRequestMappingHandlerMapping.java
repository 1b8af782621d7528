/*
 * Lets Spring MVC serve classes that implement an interface annotated with AdvancedFeignClient,
 * taking each endpoint's path from that interface. isHandler decides which beans are scanned.
 * getMappingForMethod then builds each method's mapping from the interface. When the interface
 * gives no path, it uses the method name, and for the type the uncapitalized interface simple
 * name; genRequestMapping and the createRequestMappingInfo1 helpers build these from a synthetic
 * annotation. At request time, getHandlerInternal copies parameter annotations declared on a
 * superclass or interface method onto the handler's parameters. This lets argument resolvers see
 * annotations that appear only on the interface.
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

public class CustomRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

	private static final Logger log = LoggerFactory.getLogger(CustomRequestMappingHandlerMapping.class);

	/**
	 * Controller types are always handlers. Types with only RequestMapping qualify if they are
	 * concrete classes without a Feign annotation. If the annotation lookup throws, the exception
	 * is logged and the type is treated as a non-handler.
	 */
	@Override
	protected boolean isHandler(Class<?> beanType) {

        try {
            if (AnnotatedElementUtils.hasAnnotation(beanType, Controller.class)) {
                return true;
            } else if (AnnotatedElementUtils.hasAnnotation(beanType, RequestMapping.class) && !beanType.isInterface()) {
                // 对非feign进行放行
                return !(AnnotatedElementUtils.hasAnnotation(beanType, FeignClient.class) || AnnotatedElementUtils.hasAnnotation(beanType, AdvancedFeignClient.class));
            }
        } catch (Exception e) {
            // 识别出现异常时，降级为非mvc controller
            log.warn("recognition isHandler error, identifying it as not a mvc controller class, beanType:{}", beanType.getName(), e);
        }

		return false;
	}

    /**
     * Called for each candidate method of a handler type. Types with no AdvancedFeignClient
     * interface keep Spring's default mapping. Otherwise the mapping comes only from the single
     * annotated interface.
     */
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        boolean isAdvancedFeignClientMode = false;

        Class[] interfaces = handlerType.getInterfaces();
        int interfaceCntWithFCAnno = 0;
        for (Class clazz : interfaces) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
                // Runs every time a method of the handler is inspected, so the same interface name
                // is registered once per method.
                RpcProviderScan.registerRpcMonitor(clazz.getName());
                isAdvancedFeignClientMode = true;
                interfaceCntWithFCAnno++;
            }
        }

        // 这里只做检查
        if (interfaceCntWithFCAnno > 1) {
            // Fails startup rather than choose between two annotated interfaces.
            throw new IllegalStateException("the class:"+handlerType.getName()+" can only have one interface annotated with @AdvancedFeignClient");
        }

        if (!isAdvancedFeignClientMode) {
            return super.getMappingForMethod(method, handlerType);
        }

        Method methodInInterface = null;

        // Given the check above, at most one interface matches here; only a public method with the
        // same name and parameter types counts.
        for (Class clazz : interfaces) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
                try {
                    methodInInterface = clazz.getMethod(method.getName(), method.getParameterTypes());
                    break;
                } catch (NoSuchMethodException e) {
                    continue;
                }
            }
        }


        // Returning null makes Spring register no mapping. Helper methods not declared on the
        // interface, and default methods, are therefore never exposed.
        if (methodInInterface == null || methodInInterface.isDefault()) {
            // 接口中没有对应方法，或是default方法，不生成映射
            return null;
        }


        // 首先获取接口方法，期望可以获得对应其自己的RequestMapping，如果没有，则认为是类同名的RequestMapping
        // 对上方情况，与类同名的RequestMapping进行结合
        RequestMappingInfo info = createRequestMappingInfo1(methodInInterface);
        // Example: an interface method getUser with no mapping annotation gets the path "getUser"
        // and matches any HTTP method.
        if (info == null) {
            // 纳入method name
            // 实现AdvancedFeignClient的RequestMappingInfo的普遍方式，对于method其路径是其方法名
            String path = method.getName();
            RequestMapping requestMapping = genRequestMapping(path);
            info = createRequestMappingInfo1(requestMapping, method);
        } else {
            // An annotation with no path, such as a bare PostMapping, keeps its HTTP method and
            // other conditions but takes the method name as its path. For example, getUser becomes
            // POST getUser.
            if (info.getPatternsCondition().getPatterns().isEmpty() ||
                    StringUtils.isEmpty(info.getPatternsCondition().getPatterns().iterator().next())) {
                // has no value define
                // 纳入method name
                String path = method.getName();
                RequestMapping requestMapping = genRequestMapping(path);
                RequestMappingInfo otherInfo = createRequestMappingInfo1(requestMapping, method);
                info = otherInfo.combine(info);
            }
        }

        // 用类自己的给予探测，看有无注解生成RequestMapping，如果没有，假设是类simpleName
        RequestMappingInfo typeInfo = createRequestMappingInfo1(methodInInterface.getDeclaringClass());
        // Example: an interface UserApi with no type-level mapping gets the prefix "userApi".
        // Combined at the end, getUser is served at "/userApi/getUser".
        if (typeInfo == null) {
            String path = StringUtils.uncapitalize(methodInInterface.getDeclaringClass().getSimpleName());
            RequestMapping requestMapping = genRequestMapping(path);
            typeInfo = createRequestMappingInfo1(requestMapping, methodInInterface.getDeclaringClass());
        } else {
            // Same rule as for the method: a type-level annotation without a path keeps its
            // conditions and gains the simple-name prefix.
            if (typeInfo.getPatternsCondition().getPatterns().isEmpty() ||
                    StringUtils.isEmpty(typeInfo.getPatternsCondition().getPatterns().iterator().next())) {
                // has no value define
                // 纳入class simple name
                String path = StringUtils.uncapitalize(methodInInterface.getDeclaringClass().getSimpleName());
                RequestMapping requestMapping = genRequestMapping(path);
                RequestMappingInfo otherTypeInfo = createRequestMappingInfo1(requestMapping, methodInInterface.getDeclaringClass());
                typeInfo = otherTypeInfo.combine(typeInfo);
            }
        }


        // The type info goes first so its path becomes the prefix of the method path.
        info = typeInfo.combine(info);
        return info;
    }

    /**
     * Builds an in-memory RequestMapping whose only setting is the given path. The empty method,
     * params, headers, consumes and produces arrays add no restriction beyond the path.
     */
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
     * Uses a caller-supplied annotation instead of reading one from the element. The element must
     * be a Class or a Method, because anything else fails the cast to Method.
     */
    private RequestMappingInfo createRequestMappingInfo1(RequestMapping requestMapping, AnnotatedElement element) {
        RequestCondition<?> condition = (element instanceof Class ?
                getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
        return requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null;
    }

    /**
     * findMergedAnnotation also resolves composed annotations such as GetMapping. A null result
     * means no mapping is declared, which getMappingForMethod treats as "use the default name".
     */
    private RequestMappingInfo createRequestMappingInfo1(AnnotatedElement element) {
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);
        RequestCondition<?> condition = (element instanceof Class ?
                getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
        return requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null;
    }

    @Override
    protected HandlerMethod getHandlerInternal(HttpServletRequest request) throws Exception {
        // Runs Spring's normal lookup first; the patching below only touches the handler it found.
        HandlerMethod m = super.getHandlerInternal(request);
        if (m == null) {
            return m;
        }

        // 从父类或接口方法上补全参数注解，供参数解析时使用
        MethodParameter[] parameters = m.getMethodParameters();
        if (parameters == null) {
            return m;
        }

        // The patch writes into the parameter objects. Because the field check below skips filled
        // parameters, the lookup happens at most once per parameter object.
        injectParameterAnnotations(parameters);

        return m;
    }

    /**
     * injectParameterAnnotations. 如果对应的method没有@RequestMapping 则到父类、接口中去找其 parameterAnnotations 然后交给框架去用
     */
    private void injectParameterAnnotations(MethodParameter[] parameters) throws IllegalAccessException, InvocationTargetException {
        for (MethodParameter p : parameters) {
            Method method = p.getMethod();
            if (method == null) {
                continue;
            }
            // Reads Spring's internal cache field of the parameter class, so the field name must
            // match MethodParameter's internals. A non-null value means the annotations were
            // already resolved, and that cache is left unchanged.
            Field field = ReflectionUtils.findField(p.getClass(), "parameterAnnotations");
            field.setAccessible(true);

            if (field.get(p) != null) {
                continue;
            }

            Method requestMappingAnnotatedMethod = null;

            // Searches only when the implementation method has no mapping annotation of its own.
            // The superclass is tried before the interfaces, and the first method carrying a
            // mapping annotation wins.
            if (!isRequestMappingAnnotated(method)) {
                Class[] interfaces = method.getDeclaringClass().getInterfaces();

                Class superClass = method.getDeclaringClass().getSuperclass();
                List<Class> classesToSearch = new ArrayList<>();
                // exclude java.lang.Object
                if (superClass != null && superClass != java.lang.Object.class) {
                    classesToSearch.add(superClass);
                }
                classesToSearch.addAll(Arrays.asList(interfaces));
                for (Class clazz : classesToSearch) {
                    try {
                        // getMethod finds only public methods, including inherited ones, with the
                        // exact same parameter types.
                        Method superMethod = clazz.getMethod(method.getName(), method.getParameterTypes());
                        if (isRequestMappingAnnotated(superMethod)) {
                            requestMappingAnnotatedMethod = superMethod;
                            break;
                        }
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                }
            }

            if (requestMappingAnnotatedMethod == null) {
                continue;
            }


            // 实际存在的地方
            Annotation[] parameterAnnotations = null;

            // 用以确认是否存在
            Annotation[][] annotationArray = requestMappingAnnotatedMethod.getParameterAnnotations();

            // Index -1 stands for the return value, and an index outside the array gets an empty
            // annotation array. Example: for index 0 of an interface method save(@RequestBody User
            // u), the array is [RequestBody].
            if (p.getParameterIndex() >= 0 && p.getParameterIndex() < annotationArray.length) {
                // Goes through the parameter's own adaptAnnotationArray hook, so the copied
                // annotations are adapted just as the parameter would adapt its own.
                Method adaptAnnotationArrayMethod = ReflectionUtils.findMethod(p.getClass(), "adaptAnnotationArray", new Class[]{Annotation[].class});
                adaptAnnotationArrayMethod.setAccessible(true);
                parameterAnnotations = (Annotation[]) adaptAnnotationArrayMethod.invoke(p, new Object[]{annotationArray[p.getParameterIndex()]});
            } else {
                parameterAnnotations = new Annotation[0];
            }

            // Once the field is filled, getParameterAnnotations returns this array instead of
            // reading the implementation method. The call's result is discarded.
            field.set(p, parameterAnnotations);
            p.getParameterAnnotations();
        }
    }

    private boolean isRequestMappingAnnotated(Method m) {
        // Only annotations present on the method itself are checked, so annotations on overridden
        // methods are not seen here.
        Annotation[] arr = m.getAnnotations();
        for (Annotation a : arr) {
            // Matches RequestMapping itself or an annotation meta-annotated directly with it, such
            // as GetMapping or PostMapping; deeper meta-annotation chains are not followed.
            if (a instanceof RequestMapping || a.annotationType().getAnnotation(RequestMapping.class) != null) {
                return true;
            }
        }
        return false;
    }
}
