/*
 * Resolves controller arguments for classes that implement an interface annotated with
 * AdvancedFeignClient. The X-SERIAL header picks the serialization, and JSON is the default. In
 * JSON mode, each parameter is read from the request parameter "_p<index>" and parsed with
 * fastjson; collection parameters may be sent as one JSON value or as several values, one per
 * element. Other modes deserialize the whole body once into an Object[] and pick elements by
 * parameter index. Both paths share the request attribute "Http-Req-Attr-Rpc-Args": JSON mode
 * appends each resolved value to it, and body mode caches the decoded list there so the body
 * stream is read only once.
 */
package cn.com.belrezo.ext.autoconfigure.web.mvc;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.TalrevexFeignProperties;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.CollectionFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AdvancedFeignClientArgumentResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(AdvancedFeignClientArgumentResolver.class);

    /**
     * Checks only the interfaces the containing class declares directly, not those inherited
     * through superclasses.
     */
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        //only support the parameter in @AdvancedFeign
        Class<?>[] interfaces = parameter.getContainingClass().getInterfaces();
        for (Class<?> clazz : interfaces) {
            if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                  WebDataBinderFactory binderFactory) throws Exception {
        Class<?> parameterType = parameter.getParameterType();
        String serializationType = webRequest.getHeader("X-SERIAL");
        final TalrevexFeignProperties.TalrevexFeignSerialization serialization;
        if (!StringUtils.isBlank(serializationType)) {
            serialization = TalrevexFeignProperties.TalrevexFeignSerialization.typeOf(serializationType);
        } else {
            serialization = TalrevexFeignProperties.TalrevexFeignSerialization.JSON;
        }
        Object arg;
        // Each JSON-resolved value is appended in the order parameters are resolved, creating the
        // shared list on first use.
        if (serialization == TalrevexFeignProperties.TalrevexFeignSerialization.JSON) {
            arg = resolveJsonArgument(parameter, mavContainer, webRequest, binderFactory);
            //record args
            @SuppressWarnings("unchecked")
            List<Object> argList = (List<Object>) webRequest.getAttribute("Http-Req-Attr-Rpc-Args", RequestAttributes.SCOPE_REQUEST);
            if (argList == null) {
                argList = new ArrayList<>();
                webRequest.setAttribute("Http-Req-Attr-Rpc-Args", argList, RequestAttributes.SCOPE_REQUEST);
            }
            argList.add(arg);
        } else {
            arg = resolveArgumentFromBodyBytes(parameter, mavContainer, webRequest, binderFactory, serialization);
        }
        return arg;
    }


    public Object resolveArgumentFromBodyBytes(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                               WebDataBinderFactory binderFactory, TalrevexFeignProperties.TalrevexFeignSerialization serializationType) throws Exception {

        //check if bodybytes has been readed
        @SuppressWarnings("unchecked")
        List<Object> argList = (List<Object>) webRequest.getAttribute(
                "Http-Req-Attr-Rpc-Args", RequestAttributes.SCOPE_REQUEST);
        // Only the first parameter reads the body; later parameters of the same request reuse the
        // cached list.
        if (argList == null) {
            //directly read from request
            HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
            byte[] bodyBytes = IOUtils.toByteArray(request.getInputStream());
            // The deserializer's result is cast to Object[], so a different type fails with
            // ClassCastException.
            Object[] args = (Object[]) serializationType.deserialize(bodyBytes);
            // A null result becomes an empty list, so every parameter then resolves to null.
            if (args == null) {
                argList = Collections.emptyList();
            } else {
                argList = Arrays.asList(args);
            }
            webRequest.setAttribute("Http-Req-Attr-Rpc-Args", argList, RequestAttributes.SCOPE_REQUEST);
        }
        int parameterIndex = parameter.getParameterIndex();
        // If the body carries fewer values than the method has parameters, the extra parameters
        // get null.
        if (parameterIndex >= argList.size()) {
            return null;
        }
        //note that maybe argList is smaller than the real count of parameters
        return argList.get(parameterIndex);
    }

    /**
     * 从query string param读取参数
     *
     * @param parameter
     * @param mavContainer
     * @param webRequest
     * @param binderFactory
     * @return
     * @throws Exception
     */
    public Object resolveJsonArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                      WebDataBinderFactory binderFactory) throws Exception {
        int parameterIndex = parameter.getParameterIndex();
        // The first parameter is read from "_p0", the second from "_p1", and so on.
        String parameteyKeyInRequest = "_p" + parameterIndex;

        String[] vals = webRequest.getParameterValues(parameteyKeyInRequest);
        Type parameterType = parameter.getGenericParameterType();
        // Writes the parameter types, context path, headers, request parameters and remote user to
        // both the log and standard output. Any exception here is only logged, so resolution
        // continues.
        try {
            log.info("parameterType={}", parameterType.getTypeName());
            System.out.println("parameterType:" + parameterType.getTypeName());
            Class<?> clazz = parameter.getParameterType();
            log.info("parameterClazz={}", clazz != null ? clazz.getName() : "");
            System.out.println("parameterClazz:" + (clazz != null ? clazz.getName() : ""));
            log.info("getContextPath={}", webRequest.getContextPath());
            System.out.println("getContextPath:" + webRequest.getContextPath());
            String headers = headersToString(webRequest);
            log.info("headers={}", headers);
            System.out.println("headers:" + headers);
            String params = paramsToSting(webRequest.getParameterMap());
            log.info("getParameterMap={}", params);
            System.out.println("getParameterMap:" + params);
            log.info("getRemoteUser={}", webRequest.getRemoteUser());
            System.out.println("getRemoteUser:" + webRequest.getRemoteUser());
        } catch (Exception e) {
            log.warn("error:{}", e.getMessage());
        }

        // Only Iterable types such as List or Set count here; arrays fall through to single-value
        // parsing.
        boolean isIterableType = isParamIterableType(parameter.getParameterType());
        //check if the request header Param-Collection-Splitted is 1
        boolean isCollectionSplitted = false;
        // Only the exact header value "1" enables split mode.
        if ("1".equals(webRequest.getHeader("Param-Collection-Splitted"))) {
            isCollectionSplitted = true;
        }

        // With no values, an Iterable parameter gets an empty collection, or an exception if its
        // type is raw; any other parameter gets null.
        if (ArrayUtils.isEmpty(vals)) {
            if (isIterableType) {
                return createCollection(parameter, vals, isCollectionSplitted);
            }
            return null;
        }

        try {
            if (!isIterableType) {
                //参数不是集合类型，只能有一个参数值
                if (vals.length == 1) {
                    return JSON.parseObject(vals[0], parameterType);
                } else {
                    throw genIllegalArgumentException(isCollectionSplitted, parameter, vals);
                }
            } else {
                //参数是集合类型，已拆分或有多个参数值时逐个解析，否则整体解析
                if (isCollectionSplitted || (!isCollectionSplitted && vals.length > 1)) {
                    Collection<Object> target = createCollection(parameter, vals, isCollectionSplitted);
                    return target;
                } else {
                    return JSON.parseObject(vals[0], parameterType);
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw genIllegalArgumentException(isCollectionSplitted, parameter, vals, e);
        }
    }

    /**
     * Uses the first type argument for each element. CollectionFactory receives it as the element
     * class only when it is a plain Class, and an interface type gets a default implementation.
     * For List<Map<String,Integer>>, null is passed as the element class, but each value is still
     * parsed as a Map<String,Integer>.
     */
    private Collection<Object> createCollection(MethodParameter parameter,
                                                String[] vals, boolean isCollectionSplitted) {
        //prepare
        Class clazz = parameter.getParameterType();

        Type parameterType = parameter.getGenericParameterType();
        // A raw collection type has no element type to parse against and is rejected.
        if (ParameterizedType.class.isAssignableFrom(parameterType.getClass())) {
            Type actualType = ((ParameterizedType) parameterType).getActualTypeArguments()[0];
            Collection<Object> target = CollectionFactory.createCollection(clazz, actualType instanceof Class ? (Class) actualType : null, vals == null ? 0 : vals.length);
            if (!ArrayUtils.isEmpty(vals)) {
                for (String val : vals) {
                    target.add(JSON.parseObject(val, actualType));
                }
            }
            return target;
        } else {
            throw genIllegalArgumentException(isCollectionSplitted, parameter, vals);
        }
    }

    private boolean isParamIterableType(Class clazz) {
        if (Iterable.class.isAssignableFrom(clazz)) {
            return true;
        }
        return false;
    }

    /**
     * The message names the declaring class and method, the raw values, the generic parameter
     * type, the split flag and the parameter index.
     */
    private IllegalArgumentException genIllegalArgumentException(boolean isCollectionSplitted, MethodParameter parameter, String[] vals, Exception cause) {
        String msg = String.format("error invoking mvc method: %s, because cannot convert from StringArray:#%s# to parameter of type:%s " +
                        "(isCollectionSplitted:%s)(param index:%d)"
                , parameter.getMethod().getDeclaringClass().getSimpleName() + "." + parameter.getMethod().getName()
                , Arrays.toString(vals), parameter.getGenericParameterType().getTypeName()
                , isCollectionSplitted ? "true" : "false"
                , parameter.getParameterIndex());
        if (cause == null) {
            return new IllegalArgumentException(msg);
        } else {
            return new IllegalArgumentException(msg, cause);
        }
    }
    /**
     * Throws the built exception itself instead of returning it, so the throw at each call site is
     * never reached.
     */
    private IllegalArgumentException genIllegalArgumentException(boolean isCollectionSplitted, MethodParameter parameter, String[] vals) {
        throw genIllegalArgumentException(isCollectionSplitted, parameter,vals ,null);
    }






    /**
     * Values of authorization, proxy-authorization and cookie headers are masked as [***]. Every
     * entry ends with a comma, including the last.
     */
    private static String headersToString(NativeWebRequest webRequest){
        StringBuilder sb = new StringBuilder();
        Iterator<String> headerNames = webRequest.getHeaderNames();
        while (headerNames.hasNext()){
            String key = headerNames.next();
            if ("authorization".equalsIgnoreCase(key) || "proxy-authorization".equalsIgnoreCase(key) || "cookie".equalsIgnoreCase(key)) {
                sb.append(key).append(":[***],");
                continue;
            }
            sb.append(key).append(":").append(Arrays.toString(webRequest.getHeaderValues(key))).append(",");
        }
        return sb.toString();
    }

    /**
     * Renders each entry as "key:[v1, v2]" joined by commas; a null or empty map gives "".
     */
    private static String paramsToSting(Map<String, String[]> params){
        if (params!=null && !params.isEmpty()){
            return params.entrySet().stream()
                    .map(e->e.getKey() +":"+ Arrays.toString(e.getValue())).collect(Collectors.joining(","));
        }
        return "";
    }
}
