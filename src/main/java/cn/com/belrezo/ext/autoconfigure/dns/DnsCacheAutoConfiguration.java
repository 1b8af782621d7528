/*
 * When talrevex.dns.cache.enabled is true, uses reflection to swap every entry of InetAddress's
 * static nameServices list for a wrapper that answers forward lookups from a Caffeine cache and
 * sends reverse lookups straight to the wrapped resolver. A cached entry is reloaded in the
 * background once it is more than 10 seconds old and read again, and it is evicted after 60
 * minutes without access. Loads and reloads run on a small pool shared by all wrappers. The code
 * depends on the JDK-internal nameServices field and the sun.net.spi.nameservice interface; if the
 * field cannot be found or read, only a warning is logged.
 */
package cn.com.belrezo.ext.autoconfigure.dns;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

import sun.net.spi.nameservice.NameService;

/**
 * 替换DNS解析器，使用带定时刷新的缓存包装原有解析器。
 *
 */
@Configuration
@ConditionalOnProperty(value = "talrevex.dns.cache.enabled", havingValue = "true", matchIfMissing = false)
public class DnsCacheAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(DnsCacheAutoConfiguration.class);

    /**
     * Runs once, when talrevex.dns.cache.enabled=true, and changes resolution JVM-wide rather than
     * for this context only.
     */
    @PostConstruct
    public void init() {
        try {
            // Class.forName initializes the class, so InetAddress's static setup has run before
            // its nameServices field is read.
            Class.forName("java.net.InetAddress");
        } catch (ClassNotFoundException e) {
            //ignore
        }

        try {
            Field field = InetAddress.class.getDeclaredField("nameServices");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<NameService> nameServices = (List<NameService>) field.get(null);
            List<NameService> nameServicesNew = new ArrayList<>();
            for (NameService nameService : nameServices) {
                nameServicesNew.add(new CachedNameServiceWrapper(nameService));
            }

            //替换集合里的内容
            int i = 0;
            // Elements are replaced in place, keeping count and order, so the list object
            // InetAddress holds stays the same one.
            for (NameService nameService : nameServicesNew) {
                nameServices.set(i++, nameService);
            }

        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Resolution is left with the original resolvers in this case.
            log.warn("替换DNS解析器失败！，貌似JDK新版本改变了？", e);
        }
    }

    /**
     * DNS缓存包装类
     */
    private static final class CachedNameServiceWrapper implements NameService {
        /**
         * The pool grows from 1 to 20 threads and queues nothing; once all 20 are busy,
         * CallerRunsPolicy makes the submitting thread run the load itself.
         */
        private static final ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 20,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new NamedThreadFactory("DnsResolve", true),
                new ThreadPoolExecutor.CallerRunsPolicy());

        static {
            //允许释放回收线程池里的线程
            executorService.allowCoreThreadTimeOut(true);
        }

        /**
         * <b>key:域名</b>
         * <b>value:域名对应的可能存在的多个IP</b>
         */
        private LoadingCache<String, InetAddress[]> dnsCache;
        private NameService delegate;

        public CachedNameServiceWrapper(NameService delegate) {
            this.delegate = delegate;

            // At most 10000 hosts are kept. A read more than 10 seconds after an entry was written
            // returns the cached addresses and starts an asynchronous reload through the delegate.
            dnsCache = Caffeine.newBuilder()
                    .expireAfterAccess(60, TimeUnit.MINUTES)
                    .refreshAfterWrite(10, TimeUnit.SECONDS)
                    .maximumSize(10000)
                    .initialCapacity(1000)
                    .executor(executorService)
                    .build(key -> delegate.lookupAllHostAddr(key));
        }

        @Override
        public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
            try {
                // Caffeine wraps exceptions thrown by the loader in CompletionException, and
                // failed lookups are not stored, so the next call for that host asks the delegate
                // again.
                return dnsCache.get(host);
            }catch (CompletionException e){
                // Unwrapped so callers see the same UnknownHostException the original resolver
                // would throw.
                if(e.getCause() != null && e.getCause() instanceof UnknownHostException){
                    throw (UnknownHostException) e.getCause();
                }
                if(e.getCause() != null && e.getCause() instanceof RuntimeException){
                    throw (RuntimeException) e.getCause();
                }
                // Any other cause, such as a different checked exception, leaves still wrapped in
                // CompletionException.
                throw e;
            }
        }

        @Override
        public String getHostByAddr(byte[] bytes) throws UnknownHostException {
            // Reverse lookups bypass the cache entirely.
            return delegate.getHostByAddr(bytes);
        }
    }
}
