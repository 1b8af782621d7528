/*
 * Keeps a registry of Guava and Caffeine caches by display name, looks up a value from the string
 * form of a key, clears every cache outside production, and keeps a paged, disk-backed history of
 * removals for each cache key. Removal records enter through addRecord, which resolves the cache
 * name through cacheBuilderMap and allCacheMap and puts the record on a bounded queue. One daemon
 * consumer thread drains that queue into an Ehcache persistent store keyed "name-key-page", with
 * at most 30 records per page, while cachePageUtilMap lists the page numbers that exist for each
 * "name-key". An Ehcache listener removes page numbers whose entries are removed, evicted or
 * expired. init must run first, since it creates the store, sets the recording flag and starts the
 * consumer; close releases the store.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ehcache.PersistentUserManagedCache;
import org.ehcache.config.builders.CacheEventListenerConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.builders.UserManagedCacheBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.spi.service.LocalPersistenceService;
import org.ehcache.event.EventType;
import org.ehcache.impl.config.persistence.DefaultPersistenceConfiguration;
import org.ehcache.impl.config.persistence.UserManagedPersistenceContext;
import org.ehcache.impl.persistence.DefaultLocalPersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 监控缓存的工具类
 */
class CacheMonitorManager {

  private static final Logger log = LoggerFactory.getLogger(CacheMonitorManager.class);
  /**
   * Set by init and read only by changeOpenRecord to fetch the recording IP property.
   */
  private static Environment environment;
  private static final String localIp = NetUtils.getLocalIp();
  /**
   * Stays null until init receives an app name; while it is blank, changeOpenRecord leaves
   * isOpenRecord unchanged.
   */
  private static String currentAppName;

  /**
   * 现在项目中所有的缓存
   */
  private static final ConcurrentMap<Object, String> allCacheMap = Maps.newConcurrentMap();

  /**
   * 手动构建的缓存的hashCode地址 和 缓存工具类的映射
   */
  private static final ConcurrentMap<Integer, Object> cacheBuilderMap = Maps.newConcurrentMap();

  /**
   * 记录的缓存变化的信息
   */
  private static final ArrayBlockingQueue<CacheChangeRecord> recordQueue =
      new ArrayBlockingQueue<>(1000);

  /**
   * 缓存的最新页记录
   */
  private static final ConcurrentMap<String, CopyOnWriteArrayList<Integer>> cachePageUtilMap =
      Maps.newConcurrentMap();

  /**
   * 每页的大小
   */
  private static final int pageSize = 30;
  /**
   * Loop flag of the consumer thread, cleared once that thread is interrupted; after that,
   * changeOpenRecord no longer updates isOpenRecord.
   */
  private static boolean isConsuming = true;
  /**
   * Volatile because the removal listeners installed by CaffeineCacheBuildInterceptor read it on
   * cache threads, while changeOpenRecord writes it elsewhere.
   */
  static volatile boolean isOpenRecord = false;
  /**
   * Holds one page of records per key; it stays null when init gets no app name, and then
   * getRecord returns null and no consumer starts.
   */
  private static PersistentUserManagedCache<String, ArrayList> monitorCache = null;

  /**
   * Once set, it is never replaced, so at most one consumer runs per loaded class.
   */
  private static Thread consume;

  private static LocalPersistenceService persistenceService;

  /**
   * The cache object itself is the map key and its display name the value, so saving the same
   * cache again replaces its name, and two caches may share one name.
   */
  static void saveCache(Object key, String value) {
    if (key == null) {
      return;
    }
    allCacheMap.put(key, value);
  }

  /**
   * Two caches with the same name collapse into one entry here.
   */
  static Set<String> getAllCache() {
    Set<String> names = Sets.newHashSet();
    for (Map.Entry<Object, String> entry : allCacheMap.entrySet()) {
      names.add(entry.getValue());
    }
    return names;
  }

  /**
   * The first cache found with this name in map iteration order is used, and an unknown name gives
   * null.
   */
  static Object getCacheValueByKey(String cacheName, String key) {
    Object cacheObj = null;
    for (Map.Entry<Object, String> entry : allCacheMap.entrySet()) {
      if (entry.getValue().equals(cacheName)) {
        cacheObj = entry.getKey();
        break;
      }
    }
    if (cacheObj == null) {
      return null;
    }
    // 兼容两类缓存
    if (cacheObj instanceof Cache) {
      Cache cache = (Cache) cacheObj;
      // guava  is shyt, 不支持传入key class的 type，得手动hack一下
      Iterator iterator = cache.asMap().keySet().iterator();
      if (!iterator.hasNext()) {
        return null;
      }
      Class aClass = iterator.next().getClass();
      // Quoting makes the text a JSON string, so "abc" is parsed from the JSON text "\"abc\"" and
      // fastjson converts it to the sampled key class.
      return cache.getIfPresent(JSON.parseObject("\"" + key + "\"", aClass));
    }

    // Same lookup for Caffeine caches.
    if (cacheObj instanceof com.github.benmanes.caffeine.cache.Cache) {
      com.github.benmanes.caffeine.cache.Cache cache = (com.github.benmanes.caffeine.cache.Cache) cacheObj;
      // 不支持传入key class的 type，得手动hack一下
      Iterator iterator = cache.asMap().keySet().iterator();
      if (!iterator.hasNext()) {
        return null;
      }
      Class aClass = iterator.next().getClass();
      return cache.getIfPresent(JSON.parseObject("\"" + key + "\"", aClass));
    }
    return null;
  }


  /**
   * 清空所有缓存
   */
  static void clearAllCacheValue() {
    // Production environments are left untouched.
    if (SpringEnvironmentUtils.isProdEnv()) {
      return;
    }
    // Registered objects that are neither Guava nor Caffeine caches are skipped.
    for (Map.Entry<Object, String> entry : allCacheMap.entrySet()) {
      Object cacheObj = entry.getKey();
      // 兼容两类缓存
      if (cacheObj instanceof Cache) {
        Cache cache = (Cache) cacheObj;
        cache.invalidateAll();
      }

      if (cacheObj instanceof com.github.benmanes.caffeine.cache.Cache) {
        com.github.benmanes.caffeine.cache.Cache cache = (com.github.benmanes.caffeine.cache.Cache) cacheObj;
        cache.invalidateAll();
      }
    }
  }


  /**
   * 根据缓存名字和 key的toString得到具体的信息信息
   *
   * @param cacheName 缓存的名字
   * @param key 缓存key的toString
   * @param page 所要查的页
   * @return 具体信息
   */
  static RecordPagerResponse<CacheChangeRecord> getRecord(String cacheName, String key,
      Integer page) {
    // Null is returned for blank arguments, a store that was never created, a key with no pages,
    // or an empty page.
    if (StringUtils.isBlank(cacheName)
        || StringUtils.isBlank(key)
        || monitorCache == null) {
      return null;
    }

    if (page == null) {
      page = 1;
    }

    String cacheKey = String.format("%s-%s", cacheName, key);
    CopyOnWriteArrayList<Integer> pageUtils = cachePageUtilMap.get(cacheKey);
    if (pageUtils == null) {
      return null;
    }
    // 计算一下该页的缓存
    List<Integer> pages = new ArrayList<>(pageUtils);
    // Page numbers are kept oldest first, so reversing them makes page 1 the newest: for [1,2,3],
    // page 1 reads "name-key-3". The page argument must be between 1 and the number of pages.
    Collections.reverse(pages);
    Integer pageIndex = pages.get(page - 1);
    String monitorKey = String.format("%s-%s-%s", cacheName, key, pageIndex);
    List<CacheChangeRecord> values = (List<CacheChangeRecord>) monitorCache.get(monitorKey);
    if (CollectionUtils.isEmpty(values)) {
      return null;
    }
    // Newest record first, in a copy: the monitor cache returns its stored page.
    values = new ArrayList<>(values);
    Collections.reverse(values);
    // Earlier pages are counted as full; for three pages with 5 records read from the newest,
    // total is (3-1)*30+5 = 65.
    int total = (pageUtils.size() - 1) * pageSize + values.size();

    return new RecordPagerResponse<>(page, pageSize, total, values);
  }


  /**
   * Links the identity hash of a builder to the cache it built, so addRecord can get from a
   * removal back to that cache.
   */
  static void setBuilderCache(Integer hashcode, Object value) {
    cacheBuilderMap.put(hashcode, value);
  }


  /**
   * 将可能执行过期监听触发的值加入到队列中
   */
  static void addRecord(CacheChangeRecord record) {
    // Records whose builder or cache name is unknown are dropped; offer does not block, so a
    // record is also dropped while 1000 records wait unconsumed.
    Object cache = cacheBuilderMap.get(record.getBuilderHashcode());
    if (cache == null) {
      return;
    }
    String cacheName = allCacheMap.get(cache);
    if (StringUtils.isBlank(cacheName)) {
      return;
    }
    record.setCacheName(cacheName);
    recordQueue.offer(record);
  }

  static void init(Environment env, String appName, int httpServerPort) {
    // 初始化environment
    if (env != null) {
      environment = env;
    } else {
      log.warn("缓存监控示例未初始化environment，无法监控缓存的变化");
    }

    // 初始化appName，判断缓存的变化是否需要监听
    if (appName != null) {
      currentAppName = appName;
      // The store folder under the user's home includes the port and app name, so apps or ports on
      // one host do not share a folder.
      persistenceService = new DefaultLocalPersistenceService(
          new DefaultPersistenceConfiguration(new File(System.getProperty("user.home"),
              String.format("/cache_monitor/%s/%s", httpServerPort, appName)))
      );
      monitorCache = (PersistentUserManagedCache) UserManagedCacheBuilder
          .newUserManagedCacheBuilder(String.class, ArrayList.class)
          .withEventExecutors(
              Executors.newSingleThreadExecutor(
                  new NamedThreadFactory("cache-monitor-ordered", true)),
              Executors.newSingleThreadExecutor(
                  new NamedThreadFactory("cache-monitor-unordered", true))
          )
          .withEventListeners(CacheEventListenerConfigurationBuilder.newEventListenerConfiguration(
              event -> {
                // Store keys look like "name-key-page" and are split at the last hyphen, so
                // "users-a-b-2" gives cacheKey "users-a-b" and page 2 even when the key has
                // hyphens.
                String key = String.valueOf(event.getKey());
                //删除掉对于的页
                String cacheKey = key.substring(0, key.lastIndexOf("-"));
                Integer curPage = Integer.parseInt(key.substring(key.lastIndexOf("-") + 1));

                CopyOnWriteArrayList<Integer> pageUtil = cachePageUtilMap.get(cacheKey);
                if (pageUtil == null) {
                  return;
                }
                // curPage is an Integer, so List.remove(Object) removes that page number by value,
                // not by index.
                pageUtil.remove(curPage);
                if (pageUtil.size() == 0) {
                  // Dropping the empty list makes getRecord return null for that key.
                  cachePageUtilMap.remove(cacheKey);
                }

              },
              EventType.REMOVED, EventType.EVICTED, EventType.EXPIRED)
              .asynchronous().unordered())
          .with(new UserManagedPersistenceContext("monitorCache", persistenceService))
          .withResourcePools(ResourcePoolsBuilder.newResourcePoolsBuilder().heap(1, MemoryUnit.MB)
              .disk(100, MemoryUnit.MB, true)).build(true);
    } else {
      log.warn("缓存监控示例未初始化当前系统名称，无法监控缓存的变化");
    }
    // Recording can only be turned on after environment and app name are set, and the consumer
    // needs monitorCache.
    changeOpenRecord();
    startConsume();
  }

  /**
   * Closes the record store and its persistence service, which holds the lock on the disk folder.
   */
  static void close() {
    if (monitorCache != null) {
      monitorCache.close();
      // persistenceService is set in the same branch as monitorCache, so it exists here.
      persistenceService.stop();
    }
  }

  /**
   * Can be called again to re-read the property: recording turns on when the configured IP equals
   * this host's IP and off otherwise.
   */
  static void changeOpenRecord() {
    if (environment == null
        || StringUtils.isBlank(currentAppName)
        || !isConsuming) {
      return;
    }
    String openIp = environment
        .getProperty(CacheMonitorConstant.RECORD_IP_CONFIG_KEY);
    isOpenRecord = StringUtils.equals(localIp, openIp);
  }

  /**
   * 开始消费日志
   */
  private static void startConsume() {
    // a hot restart initialises the manager again: the running consumer goes on with the new cache
    if (monitorCache == null || consume != null) {
      return;
    }
    consume = new Thread(() -> {
      while (isConsuming) {
        try {
          // Blocks until a record is queued.
          CacheChangeRecord newRecord = recordQueue.take();
          if (StringUtils.isBlank(newRecord.getCacheName())) {
            continue;
          }
          String pageKey = getPageUtilCacheKey(newRecord.getCacheName(),
              String.valueOf(newRecord.getKey()));
          CopyOnWriteArrayList<Integer> pageUtil = cachePageUtilMap.get(pageKey);
          if (pageUtil == null) {
            // The first record for a key starts the page list at [1].
            pageUtil = Lists.newCopyOnWriteArrayList(Lists.newArrayList(1));
            cachePageUtilMap.put(pageKey, pageUtil);
          }
          // New records always go to the newest page.
          int curPage = pageUtil.get(pageUtil.size() - 1);
          String monitorKey = getMonitorCacheKey(newRecord.getCacheName(),
              String.valueOf(newRecord.getKey()), curPage);
          //noinspection unchecked
          ArrayList<CacheChangeRecord> oldRecords = monitorCache.get(monitorKey);
          // 队列为空，需要构建队一个集合
          if (CollectionUtils.isEmpty(oldRecords)) {
            oldRecords = Lists.newArrayList();
            // Only records about to be stored are prepared with buildSerializableObj.
            newRecord.buildSerializableObj();
            oldRecords.add(newRecord);
            monitorCache.put(monitorKey, oldRecords);
            continue;
          }
          // 队列不是空的，判断是否是相同的变化
          CacheChangeRecord lastRecord = oldRecords.get(oldRecords.size() - 1);
          // A record equal to the last stored one for this key is skipped, so repeated identical
          // changes are kept once.
          if (newRecord.equals(lastRecord)) {
            continue;
          }
          newRecord.buildSerializableObj();
          if (oldRecords.size() < pageSize) {
            oldRecords.add(newRecord);
            // The list is put back so the store holds the added record.
            monitorCache.put(monitorKey, oldRecords);
          } else {
            // 插入到缓存中
            curPage++;
            pageUtil.add(curPage);
            monitorKey = getMonitorCacheKey(newRecord.getCacheName(),
                String.valueOf(newRecord.getKey()), curPage);
            monitorCache.put(monitorKey, Lists.newArrayList(newRecord));
          }
        } catch (InterruptedException e) {
          // Restoring the interrupt flag lets the check below end the loop; other errors are
          // logged and consuming goes on.
          Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
          log.error("消费缓存的监控异常", throwable);
        }
        if (Thread.currentThread().isInterrupted()) {
          isConsuming = false;
        }
      }
    }, "cache-monitor-consume");
    // A daemon thread, so it does not keep the JVM alive.
    consume.setDaemon(true);
    consume.start();
  }


  private static String getMonitorCacheKey(String cacheName, String key, Integer page) {
    return String.format("%s-%s-%s", cacheName, key, page);
  }

  private static String getPageUtilCacheKey(String cacheName, String key) {
    return String.format("%s-%s", cacheName, key);
  }

}
