/*
 * One removal event of a monitored cache, kept as a serializable record. buildSerializableObj
 * turns key and value into JSON text before storage. Equality compares that text, so a record
 * still matches itself before and after the conversion. builderHashcode is transient, so it is
 * lost whenever the record is serialized.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import lombok.Data;

/**
 * 缓存的一次变化(移除)记录，按页存进监控缓存(磁盘)，所以key和value存前转成json
 */
@Data
public class CacheChangeRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cacheName;

    private Object key;

    private Object value;

    private String expireType;

    private Date expireDate;

    /**
     * 构建缓存的builder的identityHashCode，用于找到对应的缓存
     */
    private transient Integer builderHashcode;

    /**
     * key和value转为json字符串，使记录可以序列化
     */
    void buildSerializableObj() {
        // Arbitrary key and value objects may not be Serializable, so they are replaced with text.
        // Values that are already strings are left unchanged.
        key = toText(key);
        value = toText(value);
    }

    /**
     * 同一个缓存的同一个key，以相同的方式移除相同的值，视为同一次变化
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheChangeRecord)) {
            return false;
        }
        CacheChangeRecord that = (CacheChangeRecord) o;
        // Key and value are compared as JSON text, so an object key equals its already-converted
        // string form. expireDate and builderHashcode play no part in equality.
        return Objects.equals(cacheName, that.cacheName)
            && Objects.equals(toText(key), toText(that.key))
            && Objects.equals(expireType, that.expireType)
            && Objects.equals(toText(value), toText(that.value));
    }

    @Override
    public int hashCode() {
        // Value is left out of the hash but included in equals. This still keeps the contract,
        // because equal records always share cacheName, key text and expireType.
        return Objects.hash(cacheName, toText(key), expireType);
    }

    private static String toText(Object obj) {
        // A String is returned unchanged rather than re-encoded, so abc stays abc instead of
        // becoming "\"abc\"". A null stays null.
        return obj == null || obj instanceof String ? (String) obj : JSON.toJSONString(obj);
    }
}
