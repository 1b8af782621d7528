package cn.com.talrevex.wolf.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.GetsResponse;

/**
 * Adds memcached-specific counters and CAS on top of the basic cache operations.
 */
public interface CacheClient extends AdvancedCacheClient {
	
	/**
	 * add
	 * 
	 * @param key
	 * @param exp
	 * @param value
	 * @return
	 * @throws Exception
	 */
	boolean add(String key, int exp, Object value) throws Exception;
	
	/**
	 * 获取缓存值，当cache内无法转换为long时，返回0
	 * 
	 * @param key
	 * @return
	 */
	long getLong(String key);

	/**
	 * 删除所有缓存
	 */
	void flushAll();

	/**
	 * 计数器+delta
	 * 
	 * @param key
	 * @param delta，增量
	 * @return
	 */
	long incr(String key, long delta);

	/**
	 * 计数器+delta
	 * 
	 * @param key
	 * @param delta
	 *            ，增量
	 * @param expiry
	 * @param unit
	 * @return
	 */
	long incr(String key, long delta, long expiry, TimeUnit unit);

	/**
	 * 计数器+delta
	 * 
	 * @param key
	 * @param delta
	 *            ，增量
	 * @param initValue
	 *            ，默认值
	 * @param expiry
	 * @param unit
	 * @return
	 */
	long incr(String key, long delta, long initValue, long expiry,
			TimeUnit unit);

	/**
	 * 计数器-delta
	 * 
	 * @param key
	 * @param delta
	 *            ，减量
	 * @return
	 */
	long decr(String key, long delta);

	/**
	 * 计数器-delta
	 * 
	 * @param key
	 * @param delta
	 *            ，减量
	 * @param expiry
	 * @param unit
	 * @return
	 */
	long decr(String key, long delta, long expiry, TimeUnit unit);

	/**
	 * 计数器-delta
	 * 
	 * @param key
	 * @param delta
	 *            ，减量
	 * @param initValue
	 *            ，默认值
	 * @param expiry
	 * @param unit
	 * @return
	 */
	long decr(String key, long delta, long initValue, long expiry,
			TimeUnit unit);

	/**
	 * 获取缓存值，用gets
	 * 
	 * @param key
	 * @return
	 */
	<T> GetsResponse<T> gets(String key);

	/**
	 * 批量获取缓存值
	 * 
	 * @param keys
	 * @return
	 */
	<T> Map<String, GetsResponse<T>> gets(Collection<String> keys);

	/**
	 * 确保缓存操作的原子性
	 * 
	 * @param key
	 * @param casOperation
	 * @return
	 */
	<T> boolean cas(String key, CASOperation<T> casOperation);

	/**
	 * CAS缓存操作，带过期时间
	 * 
	 * @param key
	 * @param expSeconds
	 * @param casOperation
	 * @return
	 */
	<T> boolean cas(String key, int expSeconds, CASOperation<T> casOperation);

	/**
	 * 当Key的cas值等于currentCas时设定为value
	 * 
	 * @param key
	 * @param exp
	 * @param timeUnit
	 * @param value
	 * @param currentCas
	 * @return
	 */
	boolean cas(String key, int exp, TimeUnit timeUnit, Object value,
			long currentCas);

	/**
	 * 比较Key中的值是否为 expectedValue 如果是设定为newValue
	 * 
	 * @param key
	 * @param expectedValue
	 * @param newValue
	 * @param expSeconds
	 * @return
	 */
	boolean casByValue(String key, Object expectedValue, Object newValue,
			int expSeconds);

}
