package cn.com.talrevex.wolf.cache;

import java.util.concurrent.TimeUnit;

/**
 * Expiry values are given with a TimeUnit and turned into seconds by the implementation.
 */
public interface AdvancedCacheClient {

	/**
	 * 获取缓存
	 * 
	 * @param key
	 * @return
	 */
	<T> T get(String key);

	/**
	 * 设置缓存key值
	 * 
	 * @param key
	 * @param value
	 * @param exp
	 * @param timeUnit
	 * @return
	 */
	boolean set(String key, Object value, int exp, TimeUnit timeUnit);

	/**
	 * 获取缓存，没有则回调cacheLoader
	 * 
	 * @param key
	 * @param exp
	 * @param timeUnit
	 * @param isCacheNull
	 *            当为true且cacheLoader.load()==null时，缓存一个NULL对象
	 * @param cacheLoader
	 * @return
	 */
	<T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit,
			boolean isCacheNull, CacheLoader<T> cacheLoader);

	/**
	 * 获取缓存，没有则回调cacheLoader
	 * 
	 * @param key
	 * @param exp
	 * @param timeUnit
	 * @param cacheLoader
	 * @return
	 */
	<T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit,
			CacheLoader<T> cacheLoader);

	/**
	 * 单个删除缓存
	 * 
	 * @param key
	 * @return
	 */
	boolean remove(String key);

	/**
	 * 批量删除缓存
	 * 
	 * @param keys
	 * @return
	 */
	boolean remove(String... keys);

}
