package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.swapper;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexEncryptProperties;

/**
 * 属性配置转换
 *
 * @param <P> 属性配置类型
 * @param <T> 待转换的 ShardingSphere 配置类型
 */
public interface PropSwapper<P extends TalrevexEncryptProperties, T> {

    /**
     * The two overloads differ only in parameter type, so P and T must stay distinct types.
     */
    P swap(T data);

    T swap(P data);
}
