package cn.com.talrevex.wolf.cache;

/**
 * 缓存未命中时加载数据
 */
@FunctionalInterface
public interface CacheLoader<T> {

    /**
     * 加载数据，可返回null
     */
    T load();
}
