/*
 * Hooks Caffeine builder build and buildAsync calls to turn on stats recording and, when the
 * builder has no removal listener yet, installs one that sends a CacheChangeRecord to
 * CacheMonitorManager while recording is on. After the call, the builder's identity hash is mapped
 * to the returned value, which lets addRecord find the cache behind each record. Builder state is
 * read through reflection on private fields.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.MethodInterceptResult;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存build拦截
 */
public class CaffeineCacheBuildInterceptor implements InstanceMethodsAroundInterceptor {

  private static final Logger log = LoggerFactory.getLogger(CaffeineCacheBuildInterceptor.class);

  @Override
  public void beforeMethod(Object obj, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
      MethodInterceptResult result) throws Throwable {
    // Calls to other builder methods pass through untouched.
    if (!"build".equals(method.getName()) && !"buildAsync".equals(method.getName())) {
      return;
    }

    try {
      Caffeine caffeine = (Caffeine) obj;

      // 首先，设置cache监控信息
      if (!isAlreadSetRecord(caffeine)) {
        caffeine.recordStats();
      }

      // 判断移除监听是否已经设置，如果已设置直接返回
      if (isAlreadSetRemoval(caffeine)) {
        return;
      }

      // Identity hash of the builder, the same value afterMethod uses as the map key.
      final int hashcode = System.identityHashCode(caffeine);
      // 如果使用者没有给缓存设置移除监听，则替使用者设置
      caffeine.removalListener((key, value, cause) -> {
        // 判断该实例是不是当前就是监听的实例
        if (!CacheMonitorManager.isOpenRecord) {
          return;
        }

        CacheChangeRecord changeRecord = new CacheChangeRecord();
        changeRecord.setExpireDate(new Date());
        changeRecord.setKey(key);
        changeRecord.setExpireType(RemovalCauseUtil.getTypeByEnumName(cause.name()));
        changeRecord.setValue(value);
        changeRecord.setBuilderHashcode(hashcode);
        // 执行新增记录，这里只是将其加入队列，后面消费者再去异步的执行逻辑
        CacheMonitorManager.addRecord(changeRecord);
      });
    } catch (Exception e) {
      log.error("cacheBuilder afterMethod excetion", e);
    }

  }


  @Override
  public Object afterMethod(Object zuperCall, Object obj, Method method, Object[] allArguments,
      Class<?>[] argumentsTypes, Object ret)
      throws Throwable {
    // No method-name check here, so the return of each intercepted call is stored under the
    // builder's identity hash.
    CacheMonitorManager.setBuilderCache(System.identityHashCode(obj), ret);
    return ret;
  }

  @Override
  public void handleMethodException(Object obj, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
      Throwable t) {

  }

  /**
   * 判断是否已经设置了removal listener，看看当前实例是否设置
   */
  private boolean isAlreadSetRemoval(Object object) throws Exception {
    // getDeclaredField throws when the field is absent, and beforeMethod catches that;
    // accessibility is reset afterwards.
    Field field = object.getClass().getDeclaredField("removalListener");
    field.setAccessible(true);
    boolean isRemoval = field.get(object) != null;
    field.setAccessible(false);
    return isRemoval;
  }

  /**
   * 判断是否已经设置了收集器
   */
  private boolean isAlreadSetRecord(Object object) throws Exception {
    Field field = object.getClass().getDeclaredField("statsCounterSupplier");
    field.setAccessible(true);
    boolean isRecord = field.get(object) != null;
    field.setAccessible(false);
    return isRecord;
  }
}
