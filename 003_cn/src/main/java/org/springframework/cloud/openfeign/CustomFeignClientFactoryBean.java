/*
 * Wraps each Feign client built by the parent factory bean in a JDK dynamic proxy whose handler
 * records the method, arguments, source application and target client name in RpcContext before
 * calling the real client. When the CAT class is present, a subclass handler is used. If CAT is
 * also enabled, that handler wraps each call in a "PigeonCall" transaction, adds app and server
 * events to it, and passes CAT message ids as attachments. Both handlers unwrap reflection
 * exceptions, so callers see the delegate's own exception, with a BizException restored from a
 * HystrixBadRequestException.
 */
package org.springframework.cloud.openfeign;

import cn.com.talrevex.boot.cat.CatWithArgs;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.belrezo.ext.autoconfigure.cat.context.CatContext;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.AbstractMessage;
import com.google.common.annotations.VisibleForTesting;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFeignClientFactoryBean extends FeignClientFactoryBean {

	private static final Logger log = LoggerFactory.getLogger(CustomFeignClientFactoryBean.class);

	/**
	 * Captured by the handler when the proxy is built, so it must be set before getObject is
	 * called; otherwise the handler receives null as the source id and the X-Rpc-Client value.
	 */
	private String springApplicationName;

	@Override
	public Object getObject() throws Exception {
		// The proxy implements only this interface, so casting it to any other type fails.
		Class classType = super.getObjectType();
		Object feignClient = super.getObject();
		return proxyInstance(classType, feignClient);
	}

	private Object proxyInstance(Class classType, Object feignClient) {

		// The class check happens once, when the proxy is created, while CatUtils.isCatEnabled is
		// checked again on every call.
		if (CatUtils.isCatClassExists()) {
			return Proxy.newProxyInstance(
					classType.getClassLoader(),
					new Class<?>[]{classType},
					new FeignClientInvocationHandlerWithCat(springApplicationName, feignClient, getName())
			);
		}
		return Proxy.newProxyInstance(
				classType.getClassLoader(),
				new Class<?>[]{classType},
				new FeignClientInvocationHandler(springApplicationName, feignClient, getName())
		);
	}

	public void setSpringApplicationName(String springApplicationName) {
		this.springApplicationName = springApplicationName;
	}

	@VisibleForTesting
	public static class FeignClientInvocationHandler implements InvocationHandler {

		protected final String springApplicationName;
		protected final String serverName;
		protected final Object original;

		FeignClientInvocationHandler(String springApplicationName, Object original, String serverName) {
			this.springApplicationName = springApplicationName;
			this.original = original;
			this.serverName = serverName;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			// Object methods and default interface methods skip the context setup and go straight
			// to the delegate.
			if ("equals".equals(methodName) || "hashCode".equals(methodName) ||
					"toString".equals(methodName) || method.isDefault()) {
				return invokeMethodInner(method, original, args);
			}

			// These values overwrite whatever the previous call left in the context; nothing here
			// clears them afterwards.
			RpcContext.getContext().setMethod(method);
			RpcContext.getContext().setInvokeArgs(args);
			RpcContext.getContext().setSourceServiceId(springApplicationName);
			RpcContext.getContext().setTargetServiceId(serverName);

			return invokeMethodInner(method, original, args);
		}

		/**
		 * Unwraps InvocationTargetException so the caller sees the delegate's exception rather
		 * than the reflection wrapper; other throwables are rethrown unchanged.
		 */
		protected Object invokeMethodInner(Method method, Object target, Object[] args) throws Throwable {
			try {
				return method.invoke(target, args);
			} catch (Throwable e) {
				Throwable e1 = e;
				if (e1 instanceof InvocationTargetException) {
					e1 = ((InvocationTargetException) e1).getTargetException();
				}
				// 若 BizException 被包装为 HystrixBadRequestException，则还原为 BizException 抛出
				if (e1 instanceof HystrixBadRequestException && e1.getCause() != null && e1.getCause() instanceof BizException) {
					e1 = e1.getCause();
				}
				throw e1;
			}
		}
	}


	@VisibleForTesting
	public static class FeignClientInvocationHandlerWithCat extends FeignClientInvocationHandler {


		FeignClientInvocationHandlerWithCat(String springApplicationName, Object original, String serverName) {
			super(springApplicationName, original, serverName);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			if ("equals".equals(methodName) || "hashCode".equals(methodName) ||
					"toString".equals(methodName) || method.isDefault()) {
				return invokeMethodInner(method, original, args);
			}

			RpcContext.getContext().setMethod(method);
			RpcContext.getContext().setInvokeArgs(args);
			RpcContext.getContext().setSourceServiceId(springApplicationName);
			RpcContext.getContext().setTargetServiceId(serverName);

			// Checked on each call, so a disabled CAT still gets the RpcContext setup but no
			// transaction.
			if (!CatUtils.isCatEnabled()) {
				return invokeMethodInner(method, original, args);
			}

			return invokeWithCatTransaction(method, args);
		}

		private Object invokeWithCatTransaction(Method method, Object[] args) throws Throwable {
			String loggerName = resolveLoggerName(method, args);
			// 开启Transaction
			Transaction transaction = Cat.newTransaction("PigeonCall", loggerName);
			try {
				CatContext context = new CatContext();
				setAttachment(context);
				Object result = invokeMethodInner(method, original, args);

				// "0" marks the transaction as successful.
				transaction.setStatus("0");
				return result;
			} catch (Throwable e) {
				// Other failures are logged and mark the transaction as failed. In both branches
				// the original exception is rethrown.
				if (!(e instanceof BizException)) {
					Cat.logError(e);
					transaction.setStatus(e);
				} else {
					// BizException 认为是业务上的问题，不认为是服务提供方异常
					Event bizExceptionEvent = Cat.newEvent("BizException",
							String.format("BizException(message:%s,code:%s)(this exception will not trigger hystrix)", e.getMessage(), ((BizException) e).getCode()));
					completeEvent(bizExceptionEvent);
					transaction.addChild(bizExceptionEvent);
					transaction.setStatus("0");
				}
				throw e;
			} finally {
				// Runs on success and failure alike, so every transaction gets both events and is
				// completed exactly once.
				Event crossAppEvent = Cat.newEvent("PigeonCall.app", springApplicationName);
				Event crossServerEvent = Cat.newEvent("PigeonCall.server", serverName);
				completeEvent(crossAppEvent);
				completeEvent(crossServerEvent);

				transaction.addChild(crossAppEvent);
				transaction.addChild(crossServerEvent);
				CatUtils.completeTransaction(transaction);
			}
		}

		/**
		 * Sets status and completion directly on AbstractMessage; the cast fails if the event is
		 * not that type.
		 */
		private void completeEvent(Event event) {
			AbstractMessage message = (AbstractMessage) event;
			message.setStatus("0");
			message.setCompleted(true);
		}

		private String resolveLoggerName(Method method, Object[] args) {
			StringBuilder loggerName = new StringBuilder(method.getDeclaringClass().getSimpleName())
					.append(".")
					.append(method.getName());
			if (method.isAnnotationPresent(CatWithArgs.class)) {
				CatWithArgs catWithArgs = method.getAnnotation(CatWithArgs.class);
				int[] argIndexes = catWithArgs.argIndexes();
				if (argIndexes == null || argIndexes.length == 0 || args == null || args.length == 0) {
					return loggerName.toString();
				}
				StringBuilder sb = new StringBuilder();
				for (int argIdx : argIndexes) {
					if (argIdx < 0 || args.length <= argIdx) {
						continue;
					}
					Object obj = args[argIdx];
					sb.append((obj == null ? "" : obj.toString())).append(",");
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
					sb.insert(0, "(");
					sb.append(")");
				}
				loggerName.append(sb);
			}
			return loggerName.toString();
		}

		/**
		 * Called inside the try before the delegate runs, so the attachments are in place for the
		 * outgoing call. The three ids are read from a newly built CatContext.
		 */
		private void setAttachment(CatContext context) {
			RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
			RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
			RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));
			RpcContext.getContext().setAttachment("X-Rpc-Client", springApplicationName);
		}
	}

}
