/*
 * Turns non-success Feign responses into exceptions for the caller and for Hystrix. The body is
 * decoded, as JSON or through a non-JSON serializer chosen by Content-Type, and its "exception"
 * field picks the type: BizException keeps the remote message and code, and other types become
 * FeignClientException carrying the body. Some of these are wrapped again so that Hystrix either
 * ignores them or retries them. Last, a parsable Retry-After header wraps any result in
 * RetryableException.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.hystrix.FeignHystrixCommand;
import cn.com.talrevex.boot.netflix.feign.hystrix.HystrixDisabled;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.TalrevexFeignProperties;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.Response;
import feign.RetryableException;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeignErrorDecoder implements ErrorDecoder {

    private static final Logger logger = LoggerFactory.getLogger(FeignErrorDecoder.class);

    /**
     * One decoder per instance, but every default instance shares the static date format, hence
     * the lock inside apply.
     */
    private final RetryAfterDecoder retryAfterDecoder = new RetryAfterDecoder();
    
    @Override
    public Exception decode(final String methodKey, final Response response) {
    	Object o;
        try {
            o = decodeInner(methodKey, response);
        } catch(final IOException | JSONException ignored) {
            // Unreadable or malformed bodies fall back to a generic exception without content
            // instead of propagating the parse error.
            o = genFeignException(response.status(), methodKey, null);
        }
        // The header is looked up under the exact key "Retry-After"; a missing header, an empty
        // value list or an unparsable value yields null and no wrapping.
        final Date retryAfter = retryAfterDecoder.apply((String) firstOrNull(response.headers(), "Retry-After"));
        if (retryAfter != null) {
            return new RetryableException(response.status(), ((Exception)o).getMessage(), response.request().httpMethod(), (Throwable)o, retryAfter, response.request());
        }
        return (Exception)o;
    }

    private Exception decodeInner(final String methodKey, final Response response) throws IOException {
    	Object o;
        // 先得到返回的对象
        if(response.body() != null) {
        	final JSONObject body = getBodyString(response);
        	// A body that parses to null is treated as if no body came back.
        	if(body == null) {
        		return genFeignException(response.status(), methodKey, null);
        	}
        	final String exceptionClassStr = body.getString("exception");
        	// An absent field or a class unknown to this JVM gives null, which falls through to
        	// the generic exception holding the body.
        	final Class<?> exceptionClass = tryGetExceptionClass(exceptionClassStr);
        	if(exceptionClass != null) {
        		if(BizException.class.isAssignableFrom(exceptionClass)) {
        			o = new BizException(body.getString("message")).withCode(body.getString("code"));
        		} else {
                	o = genFeignException(response.status(), methodKey, body.toJSONString());
                }
        		// 参数校验异常、标注了HystrixDisabled的异常以及忽略的异常都包装为HystrixBadRequestException
        		if(IllegalArgumentException.class.isAssignableFrom(exceptionClass) || //NOSONAR
        			exceptionClass.isAnnotationPresent(HystrixDisabled.class) ||      //NOSONAR
        			//从调用方法及其所在类的注解上判断是否需要忽略该异常
        			isInMethodIgnoreExceptions(RpcContext.getContext().getMethod(),exceptionClass)) {
        		    	// Argument errors, HystrixDisabled types and types listed in
        		    	// ignoreExceptions become HystrixBadRequestException, which Hystrix does
        		    	// not count as a failure or send to fallback; this check runs before the
        		    	// rejection check, so an ignored RejectedExecutionException is not
        		    	// retried.
        		    	o = new HystrixBadRequestException(((Exception)o).getMessage(), (Throwable)o);
        		} else if(RejectedExecutionException.class.isAssignableFrom(exceptionClass)) {
        			// Remote thread-pool rejection becomes retryable with no retry date; decode
        			// may still re-wrap it if Retry-After is set.
        			o = new RetryableException(response.status(), ((Exception)o).getMessage(), response.request().httpMethod(), new RejectedExecutionException(((Exception)o).getMessage(), (Throwable)o), null, response.request());
        		}
        	} else {
        		o = genFeignException(response.status(), methodKey, body.toJSONString());
        	}
        } else {
        	o = genFeignException(response.status(), methodKey, null);
        }
        return (Exception)o;
    }
    
    private Class tryGetExceptionClass(String exceptionClassStr) {
    	Class<?> exceptionClass = null;
    	if(exceptionClassStr != null) {
    		try {
    			// Loading failure is swallowed so that a server-side exception type missing
    			// locally is not an error here.
    			exceptionClass = Class.forName(exceptionClassStr);
    		} catch (final ClassNotFoundException ignored) { } //NOSONAR
    	}
    	return exceptionClass;
    }
    
    private JSONObject getBodyString(final Response response) throws IOException {
    	final JSONObject body;
    	String contentType = null;
    	// Only the first value under the lowercase key "content-type" is used.
    	final Collection<String> coll = response.headers().get("Content-Type".toLowerCase());
    	if(coll != null && !coll.isEmpty()) {
    		contentType = coll.iterator().next();
    	}
		final TalrevexFeignProperties.TalrevexFeignSerialization stype = TalrevexFeignProperties.TalrevexFeignSerialization.contentTypeOf(contentType);
		// A null or JSON type takes the text path; any other type reads the raw bytes and
		// deserializes them.
		if(stype != null && stype != TalrevexFeignProperties.TalrevexFeignSerialization.JSON) {
			final byte[] bs = IOUtils.toByteArray(response.body().asInputStream());
			final Object obj = stype.deserialize(bs);
			// Deserialized strings are parsed as JSON text, while other objects are converted
			// through fastjson and cast to JSONObject.
			if(obj instanceof String) {
				body = JSONObject.parseObject((String)obj);
			} else {
				body = (JSONObject) JSONObject.toJSON(obj);
			}
		} else {
			body = JSONObject.parseObject(Util.toString(response.body().asReader()));
		}	
		return body;
    }

    private boolean isInMethodIgnoreExceptions(final Method method,final Class exceptionClass) {
        // Both the calling method's and its declaring class's FeignHystrixCommand are checked; a
        // match on either one is enough.
        final FeignHystrixCommand commandOfMethod = method.getAnnotation(FeignHystrixCommand.class);
        final FeignHystrixCommand commandOfClass = method.getDeclaringClass().getAnnotation(FeignHystrixCommand.class);
        return isInIgnoreExceptions(commandOfMethod,exceptionClass) ||
               isInIgnoreExceptions(commandOfClass,exceptionClass);
    }

    private boolean isInIgnoreExceptions(final FeignHystrixCommand command, final Class exceptionClass) {
        if(command != null) {
            final Class[] classes = command.ignoreExceptions();
            if(classes != null) {
                for(final Class clazz:classes) {
                    // Matching uses isAssignableFrom, so listing a superclass also ignores all of
                    // its subclasses.
                    if(clazz.isAssignableFrom(exceptionClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private <T> T firstOrNull(final Map<String, Collection<T>> map, final String key) {
        // Returns null when the key is absent or maps to an empty collection.
        if(map.containsKey(key) && !map.get(key).isEmpty()) {
            return map.get(key).iterator().next();
        }
        return null;
    }
    
    private FeignClientException genFeignException(final int status, final String methodKey ,final String responseBody) {
    	final StringBuilder sb = new StringBuilder();
    	if(RpcContext.hasContext()) {
	    	final RpcContext rc = RpcContext.getContext();
	    	// Prefixes the local and remote addresses only when an RpcContext exists for this
	    	// thread.
	    	sb.append("(").append(rc.getLocalAddr()).append(" -> ").append(rc.getRemoteAddr()).append(")");
    	}
    	sb.append(String.format("status %s reading %s",status, methodKey));
		// A null body is appended as the text "null"; without a context, status 503 and key
		// "Api#get()" give "status 503 reading Api#get(); content:\nnull".
		sb.append("; content:\n").append(responseBody);
        return new FeignClientException(status, sb.toString());
    }
    
    static class RetryAfterDecoder {

        static final DateFormat RFC822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

        private final DateFormat rfc822Format;

        RetryAfterDecoder() {
            this(RFC822_FORMAT);
        }

        RetryAfterDecoder(final DateFormat rfc822Format) {
            this.rfc822Format = Util.checkNotNull(rfc822Format, "rfc822Format", new Object[0]);
        }

        /**
         * Overridable clock used for relative delays.
         */
        protected long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        public Date apply(final String retryAfter) {
            if (retryAfter == null) {
                return null;
            }
            // Digits only mean seconds from now: "120" gives the current time plus 120000 ms.
            if (retryAfter.matches("^[0-9]+$")) {
                final long deltaMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(retryAfter));
                return new Date(currentTimeMillis() + deltaMillis);
            }
            // SimpleDateFormat is not thread-safe, and the default format instance is shared
            // across decoders, so parsing holds its lock.
            synchronized (rfc822Format) {
                try {
                    return rfc822Format.parse(retryAfter);
                } catch (final ParseException ignored) {
                    // A value that is neither digits nor a GMT date in this pattern gives null, so
                    // no retry is scheduled.
                    return null;
                }
            }
        }
    }

}
