/*
 * Spring-managed memcached client built on xmemcached; afterPropertiesSet builds the connection
 * from the configured servers, credentials and protocol, and destroy shuts it down. Single-key
 * operations strip whitespace from the key first, and expiries given with a TimeUnit are converted
 * to whole seconds, with anything not positive replaced by 48 hours. A private serializable
 * sentinel is stored in place of null so that a loader result of null can be cached, and the read
 * methods turn it back into null. Failures are handled per method: get and getWithCacheLoader
 * treat most errors as a miss, set and remove return false, and counters, CAS, getLong and
 * flushAll throw RuntimeMemcachedException.
 */
package cn.com.talrevex.wolf.cache;

import cn.com.talrevex.wolf.cache.exception.RuntimeMemcachedException;
import cn.com.talrevex.wolf.log.DegradeLogger;
import cn.com.talrevex.wolf.utils.CatUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.auth.AuthInfo;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.KestrelCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Setters must run before afterPropertiesSet, because initClient reads servers, authInfos,
 * username, password, protocol, connectionPoolSize and enableHeartBeat only once, when the client
 * is built.
 */
public class XMemcacheClient implements InitializingBean, DisposableBean,
		CacheClient {
	private static Logger logger = DegradeLogger.wrap(LoggerFactory
			.getLogger(XMemcacheClient.class));

	/** 缓存名称 */
	private static final String CACHE_NAME = XMemcacheClient.class.getName();

	/** cache不过期 */
	private static final int CACHE_NO_EXPIRY = 0;

	/** 计数器默认起始值 */
	private static final int COUNTER_DEFAULT_INIT_VALUE = 0;

	/** 连接池大小 */
	private int connectionPoolSize;

	/** 连接超时(单位毫秒)，默认5秒 */
	private int connectionTimeout = 5000;

	/** 操作超时(单位毫秒)，默认300ms */
	private int operationTimeout = 300;

	// 默认有效期48小时
	private static final int DEFAULT_EXP = 60 * 60 * 48;

	/**
	 * Memcached Session定位器，决定Key如何在集群中hash
	 */
	private MemcachedSessionLocator sessionLocator;

	/** Memcached客户端 */
	private MemcachedClient memcachedClient;

	/**
	 * mem地址格式:
	 * serverA:port,serverB:port,serverC:port
	 */
	private String servers;

	/** 授权信息 */
	private String authInfos;

	/**
	 * username and password apply to every server, but only when authInfos is empty.
	 */
	private String username;

	private String password;

	private boolean enableHeartBeat;

	/**
	 * Blank or "BINARY" selects the binary protocol, "TEXT" and "KESTREL" select those command
	 * factories, and any other value leaves the builder's own default.
	 */
	private String protocol;

	@Override
	public boolean add(String key, int exp, Object value) throws Exception {
		// exp is passed through as raw seconds without getValidExpiryTime, so unlike set, a 0 here
		// reaches the server unchanged.
		return memcachedClient.add(getStringNoBlank(key), exp, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		T t = getInner(key);
		// The stored sentinel is a deserialized copy, not the NULL instance, which is why the
		// check uses instanceof instead of ==.
		if (t != null && t instanceof NullCache) {
			return null;
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private <T> T getInner(String key) {
		String nonBlankKey = getStringNoBlank(key);
		try {
			return (T) memcachedClient.get(nonBlankKey);
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage() + ",key is:" + nonBlankKey);
			throw new RuntimeMemcachedException(e);
		} catch (Exception e) {
			logger.error("", e);
			// 抓取异常信息
			CatUtils.logError(e);
			return null;
		}
	}

	@Override
	public long getLong(final String key) {
		String nonBlankKey = getStringNoBlank(key);
		try {
			// A stored sentinel falls through to the final return and reads as 0, as does any
			// value that is not a String, Integer or Long; unlike get, errors here are thrown.
			Object obj = memcachedClient.get(nonBlankKey);
			if (obj == null)
				return 0L;
			if (obj instanceof String) {
				return NumberUtils.parseLong((String) obj, 0L);
			}
			if (obj instanceof Integer) {
				return (Integer) obj;
			}
			if (obj instanceof Long) {
				return (Long) obj;
			}
			// 其他类型无法处理
			return 0;
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage() + ",key is:" + nonBlankKey);
			throw new RuntimeMemcachedException(e);
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> get(Collection<String> keys) {
		Map<String, Object> value = null;
		try {
			value = (Map<String, Object>) memcachedClient.get(keys);
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
		if (value != null) {
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				if (entry.getValue() instanceof NullCache) {
					entry.setValue(null);
				}
			}
		}
		return value;
	}

	public boolean set(String key, Object value, int expiry, TimeUnit unit) {
		// A null value is rejected, so storing "no value" requires the sentinel through
		// setWithNull.
		if (value == null)
			return false;
		String nonBlankKey = getStringNoBlank(key);
		// For example, 500 MILLISECONDS truncates to 0 seconds and is stored for 48 hours, just as
		// 0 SECONDS is.
		int exp = getValidExpiryTime(expiry, unit);
		try {
			return memcachedClient.set(nonBlankKey, exp, value);
		} catch (Exception e) {
			// 抓取异常信息
			CatUtils.logError(e);
			logger.error("", e);
			return false;
		}
	}

	@Override
	public <T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit,
			CacheLoader<T> cacheLoader) {
		return getWithCacheLoader(key, exp, timeUnit, false, cacheLoader);
	}

	@Override
	public <T> T getWithCacheLoader(String key, int exp, TimeUnit timeUnit,
			boolean isCacheNull, CacheLoader<T> cacheLoader) {
		// getInner returns the sentinel as a non-null value, so a cached null skips the loader;
		// the loader also runs when the read fails, because getInner reports failures as null.
		T value = getInner(key);
		if (value == null) {
			value = cacheLoader.load();
			if (isCacheNull) {
				// With isCacheNull false, a null load is not stored, so every later call for that
				// key runs the loader again.
				setWithNull(key, value, exp, timeUnit);
			} else if (value != null) {
				set(key, value, exp, timeUnit);
			}
		}
		if (value instanceof NullCache) {
			value = null;
		}
		return value;
	}

	// 如果value为null,缓存一个空对象
	private void setWithNull(String key, Object value, int expiry, TimeUnit unit) {
		Object v = value;
		if (v == null) {
			v = NullCache.NULL;
		}
		set(key, v, expiry, unit);
	}

	@Override
	public long incr(String key, long delta) {
		// The counter starts at delta when the key is missing and lives DEFAULT_EXP seconds.
		return incr(key, delta, delta, DEFAULT_EXP, TimeUnit.SECONDS);
	}

	@Override
	public long incr(String key, long delta, long expiry, TimeUnit unit) {
		// initValue is delta here as well, so the first call on a missing key returns delta.
		return incr(key, delta, delta, expiry, unit);
	}

	@Override
	public long incr(String key, long delta, long initValue, long expiry,
			TimeUnit unit) {
		int exp = getValidExpiryTime(expiry, unit);
		try {
			// The fourth argument is the per-call wait in milliseconds, so counter calls wait up
			// to 5 seconds regardless of operationTimeout.
			long count = memcachedClient.incr(getStringNoBlank(key), delta, initValue, 5000L, exp);
			logger.debug("key:{},afterInce:{}", key, count);
			return count;
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	@Override
	public long decr(String key, long delta) {
		// As in incr, the default expiry is in seconds; a missing key starts at 0.
		return decr(key, delta, COUNTER_DEFAULT_INIT_VALUE, DEFAULT_EXP,
				TimeUnit.SECONDS);
	}

	@Override
	public long decr(String key, long delta, long expiry, TimeUnit unit) {
		return decr(key, delta, COUNTER_DEFAULT_INIT_VALUE, expiry, unit);
	}

	@Override
	public long decr(String key, long delta, long initValue, long expiry,
			TimeUnit unit) {
		int exp = getValidExpiryTime(expiry, unit);
		try {
			// Memcached does not take a counter below 0, so decrementing past zero returns 0.
			return memcachedClient.decr(getStringNoBlank(key), delta, initValue, 5 * 1000, exp);
		} catch (Exception e) {
			logger.error("memcachedClient decr() error,key:" + key, e);
			throw new RuntimeMemcachedException(e);
		}
	}

	@Override
	public <T> GetsResponse<T> gets(String key) {
		try {
			return memcachedClient.gets(getStringNoBlank(key));
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	@Override
	public <T> Map<String, GetsResponse<T>> gets(Collection<String> keys) {
		try {
			// These keys are passed without getStringNoBlank and are only trimmed by the key
			// provider.
			return memcachedClient.gets(keys);
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	@Override
	public <T> boolean cas(String key, CASOperation<T> casOperation) {
		try {
			return memcachedClient.cas(getStringNoBlank(key), casOperation);
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}

	}

	@Override
	public <T> boolean cas(String key, int expSeconds,
			CASOperation<T> casOperation) {
		try {
			// expSeconds goes to the server as is, whereas the cas overload with a TimeUnit
			// converts it and replaces values that are not positive with 48 hours.
			return memcachedClient.cas(getStringNoBlank(key), expSeconds, casOperation);
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	@Override
	public boolean cas(String key, int exp, TimeUnit timeUnit, Object value,
			long currentCas) {
		try {
			int expSeconds = getValidExpiryTime(exp, timeUnit);
			return memcachedClient.cas(getStringNoBlank(key), expSeconds, value, currentCas);
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	@Override
	public boolean casByValue(String key, Object expectedValue,
			Object newValue, int expSeconds) {
		String nonBlankKey = getStringNoBlank(key);
		try {
			// Read the value together with its CAS id, then write only if that id is still
			// current; the result is false when the key is missing, the value differs by equals,
			// or another writer changed the key in between.
			GetsResponse<Object> t = memcachedClient.gets(nonBlankKey);
			if (t == null) {
				return false;
			}
			if (!t.getValue().equals(expectedValue)) {
				return false;
			}
			return memcachedClient.cas(nonBlankKey, expSeconds, newValue, t.getCas());
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	public boolean remove(String key) {
		try {
			// Errors are logged and reported as false, the same result as deleting a key that does
			// not exist.
			return memcachedClient.delete(getStringNoBlank(key));
		} catch (Exception e) {
			// 抓取异常信息
			CatUtils.logError(e);
			logger.error("", e);
			return false;
		}
	}

	@Override
	public boolean remove(String... keys) {
		throw new UnsupportedOperationException();
	}

	public void setSessionLocator(MemcachedSessionLocator sessionLocator) {
		this.sessionLocator = sessionLocator;
	}

	public int getConnectionPoolSize() {
		return connectionPoolSize;
	}

	public void setConnectionPoolSize(int connectionPoolSize) {
		this.connectionPoolSize = connectionPoolSize;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		// Before initialization the value is only stored, and initClient applies it after
		// building; afterwards it is pushed straight to the running client.
		if(memcachedClient!=null)
		{
			memcachedClient.setConnectTimeout(connectionTimeout);
		}
	}

	public int getOperationTimeout() {
		return operationTimeout;
	}

	public void setOperationTimeout(int operationTimeout) {
		this.operationTimeout = operationTimeout;
		if(memcachedClient!=null)
		{
			memcachedClient.setOpTimeout(operationTimeout);
		}
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public String getAuthInfos() {
		return authInfos;
	}

	public void setAuthInfos(String authInfos) {
		this.authInfos = authInfos;
	}

	/**
	 * 除去字符串中的空格、制表符、回车、换行以及Unicode标准的全宽的空格或制表符
	 * 
	 * @param str
	 * @return
	 */
	public static String getStringNoBlank(String str) {
		// Null and empty keys are returned unchanged; otherwise "user 1\t" becomes "user1" and
		// "a&nbsp;b" becomes "ab", so keys that differ only in whitespace map to the same cache
		// entry.
		if (str == null || "".equals(str)) {
			return str;
		} else {
			String tempStr = str.replaceAll("\\s*|\t|\r|\n", "");// 去掉 空格、制表符、回车、换行符
			tempStr = tempStr.replaceAll("\u3000", "");// 去掉unicode的全宽的空格
			tempStr = tempStr.replaceAll("&nbsp;", "");// 去掉超文本的空格
			return tempStr;
		}
	}

	private void initClient() {
		// The guard makes repeated initialization a no-op that keeps the existing client.
		if (memcachedClient != null) {
			logger.info("{} already initialized", CACHE_NAME);
			return;
		}

		String[] serversArr = StringUtils.split(getServers(), ",");
		String[] authInfosArr = StringUtils.split(getAuthInfos(), ",");
		List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
		Map<InetSocketAddress, AuthInfo> authInfoMap = new HashMap<InetSocketAddress, AuthInfo>();
		/** 使用[i]的索引保证和authInfosArr对应 */
		int i = 0;
		for (String server : serversArr) {
			InetSocketAddress address = AddrUtil.getOneAddress(server);
			addressList.add(address);
			// Credentials pair with servers by position: with servers "a:11211,b:11211" and
			// authInfos "u1:p1", only a gets credentials; entries without a colon are skipped, and
			// only the first two colon-separated parts are used.
			if ((authInfosArr != null && authInfosArr.length > 0)) {
				if (authInfosArr != null && authInfosArr.length > i) {
					String authInfo = authInfosArr[i];
					String[] temp = authInfo.split(":");
					if (temp.length >= 2) {
						authInfoMap.put(address, AuthInfo.plain(temp[0], temp[1]));
						logger.info("auth {} with username:{}", server,
								temp[0]);
					}
				}
			} else if(!StringUtils.isBlank(username)&& !StringUtils.isBlank(password)){
				authInfoMap
				.put(address, AuthInfo.plain(username, password));
			}
			i++;
		}

		MemcachedClientBuilder builder = new XMemcachedClientBuilder(addressList);
		builder.setAuthInfoMap(authInfoMap);
		if (sessionLocator != null) {
			builder.setSessionLocator(sessionLocator);
		}
		SerializingTranscoder transcoder = new SerializingTranscoder();
		// Serialized values larger than 1024 bytes are compressed before being sent.
		transcoder.setCompressionThreshold(1024);
		builder.setTranscoder(transcoder);

		if (StringUtils.isBlank(protocol) || "BINARY".equals(protocol)) {
			builder.setCommandFactory(new BinaryCommandFactory());
		} else if ("TEXT".equals(protocol)) {
			builder.setCommandFactory(new TextCommandFactory());
		} else if ("KESTREL".equals(protocol)) {
			builder.setCommandFactory(new KestrelCommandFactory());
		}
		// The key provider trims only leading and trailing whitespace, and it applies to every
		// key, including the batch keys that skip getStringNoBlank.
		builder.setKeyProvider(key -> {
			if (key == null) {
				return null;
			} else {
				return key.trim();
			}
		});
		// A broken connection is retried every 2000 ms.
		builder.setHealSessionInterval(2000L);
		if (connectionPoolSize > 0) {
			builder.setConnectionPoolSize(connectionPoolSize);
		}
		try {
			memcachedClient = builder.build();
			// The timeouts and heartbeat are set on the built client, so they are applied here
			// rather than through the builder.
			memcachedClient.setConnectTimeout(connectionTimeout);
			memcachedClient.setOpTimeout(operationTimeout);
			memcachedClient.setEnableHeartBeat(enableHeartBeat);
			logger.info("{} initialized", addressList);
		} catch (IOException e) {
			logger.error("Initialize " + this.getClass() + " error", e);
			throw new RuntimeMemcachedException("Initialize " + this.getClass()
					+ " error", e);
		}
		// 通过反射移除客户端自行注册的关闭钩子
		try {
			// Removing the library's JVM shutdown hook leaves closing to destroy(); if the field
			// cannot be read, the hook stays in place and only a warning is logged.
			Field field = memcachedClient.getClass().getDeclaredField("shutdownHookThread");
			field.setAccessible(true);
			Thread shutdownHookThread = (Thread)field.get(memcachedClient);
			Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
		} catch (Exception e) {
			logger.error("warn: getField:shutdownHookThread error", e);
		}
	}

	public void addServer(String... servers) throws IOException {
		if (servers == null || servers.length == 0) {
			throw new IllegalArgumentException("servers can't be null");
		}

		// Servers are joined with spaces, for example "h1:11211 h2:11211", and the trailing space
		// is dropped; the client must already be initialized.
		StringBuilder hostList = new StringBuilder();
		for (String server : servers) {
			hostList.append(server).append(" ");
		}
		hostList.deleteCharAt(hostList.length() - 1);
		memcachedClient.addServer(hostList.toString());
		logger.info("Memcached server(s) added: [{}]", hostList);
	}

	public void addServers(String[] servers, int[] weights) throws IOException {
		if (servers == null || servers.length == 0) {
			throw new IllegalArgumentException("servers can't be null");
		}

		if (weights == null || weights == null
				|| weights.length < servers.length) {
			throw new IllegalArgumentException("weights can't be less than servers");
		}

		// Weights pair with servers by index, and any extra weights are ignored.
		for (int i = 0; i < servers.length; i++) {
			InetSocketAddress address = AddrUtil.getOneAddress(servers[i]);
			memcachedClient.addServer(address, weights[i]);
		}
	}

	public void removeServer(String... servers) {
		if (servers == null || servers.length == 0) {
			throw new IllegalArgumentException("servers can't be null");
		}

		StringBuilder hostList = new StringBuilder();
		for (String server : servers) {
			hostList.append(server).append(" ");
		}
		hostList.deleteCharAt(hostList.length() - 1);
		memcachedClient.removeServer(hostList.toString());
		logger.info("Memcached server(s) removed: [{}]", hostList);
	}

	private int getValidExpiryTime(long expiry, TimeUnit unit) {
		// Values under one second truncate to 0, and 0 or negative values become DEFAULT_EXP; the
		// int cast also bounds the result to int range.
		int exp = (int) unit.toSeconds(expiry);
		return exp > 0 ? exp : DEFAULT_EXP;
	}

	/**
	 * Spring calls this after all setters, which is the point at which the connection is built.
	 */
	public void afterPropertiesSet() throws Exception {
		initClient();
	}

	@Override
	public void flushAll() {
		try {
			memcachedClient.flushAll();
		} catch (Exception e) {
			throw new RuntimeMemcachedException(e);
		}
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setEnableHeartBeat(boolean enableHeartBeat) {
		this.enableHeartBeat = enableHeartBeat;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void destroy() throws Exception {
		// destroy assumes initialization has run; this is where the connection closes, since
		// initClient removed the library's own shutdown hook.
		memcachedClient.shutdown();
	}

	/**
	 * The sentinel must be Serializable so that SerializingTranscoder can store it.
	 */
	private static class NullCache implements Serializable {
		private static final long serialVersionUID = 8197695308667194378L;

		public static final NullCache NULL = new NullCache();
	}

}
