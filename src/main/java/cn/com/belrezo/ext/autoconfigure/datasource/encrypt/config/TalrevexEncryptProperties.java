package cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config;

/**
 * 配置属性，用于读取标记
 */
public interface TalrevexEncryptProperties {
}
