package cn.com.belrezo.ext.autoconfigure.data.redis;

/**
 * 启动检查时用来试调 BeanUtils.copy 的普通bean。
 */
public class RedisProperties {
}
