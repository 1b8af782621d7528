/*
 * Binds talrevex.feign.serialization and maps it to a TalrevexFeignSerialization, falling back to
 * JSON for an unknown or blank name. Each enum constant carries the name sent in X-SERIAL and a
 * content type, and serializes and deserializes bodies with fastjson or Hessian2. typeOf resolves
 * a header value back to a constant, and contentTypeOf does the same for a response Content-Type.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * feign调用的配置：参数的序列化方式（json或hessian2），由请求头X-SERIAL告诉接收方
 */
@ConfigurationProperties(prefix = "talrevex.feign")
public class TalrevexFeignProperties {

    /**
     * 序列化方式：json、hessian2
     */
    private String serialization = TalrevexFeignSerialization.JSON.getType();

    public String getSerialization() {
        return serialization;
    }

    public void setSerialization(String serialization) {
        this.serialization = serialization;
    }

    public TalrevexFeignSerialization getSerializationEnum() {
        TalrevexFeignSerialization s = TalrevexFeignSerialization.typeOf(serialization);
        // For example, "Hessian2 " resolves to HESSIAN2 because case and spaces are ignored, while
        // "xml" or null gives JSON.
        return s == null ? TalrevexFeignSerialization.JSON : s;
    }

    public enum TalrevexFeignSerialization {
        JSON("json", "application/json") {
            @Override
            public byte[] serialize(Object obj) {
                return com.alibaba.fastjson.JSON.toJSONBytes(obj);
            }

            @Override
            public Object deserialize(byte[] bs) {
                // Only null is short-cut here; unlike HESSIAN2, an empty array is handed to
                // fastjson as it is.
                return bs == null ? null : com.alibaba.fastjson.JSON.parse(bs);
            }
        },
        HESSIAN2("hessian2", "application/x-hessian2") {
            @Override
            public byte[] serialize(Object obj) {
                // Buffers in memory. close flushes Hessian's own buffer into bos, so toByteArray
                // is read only after close. I/O errors are rethrown unchecked so the abstract
                // signature needs no throws clause.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Hessian2Output out = new Hessian2Output(bos);
                try {
                    out.writeObject(obj);
                    out.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return bos.toByteArray();
            }

            @Override
            public Object deserialize(byte[] bs) {
                // Null or empty input gives null instead of a read error.
                if (bs == null || bs.length == 0) {
                    return null;
                }
                Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bs));
                try {
                    return in.readObject();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // nothing to release
                    }
                }
            }
        };

        private final String type;

        private final String contentType;

        TalrevexFeignSerialization(String type, String contentType) {
            this.type = type;
            this.contentType = contentType;
        }

        public String getType() {
            return type;
        }

        public String getContentType() {
            return contentType;
        }

        public abstract byte[] serialize(Object obj);

        public abstract Object deserialize(byte[] bs);

        /**
         * 按名称（X-SERIAL请求头的值）查找，未知时返回null
         */
        public static TalrevexFeignSerialization typeOf(String type) {
            for (TalrevexFeignSerialization s : values()) {
                // The candidate is trimmed and compared ignoring case, so " JSON" matches JSON. A
                // null or blank value matches nothing and returns null.
                if (s.type.equalsIgnoreCase(StringUtils.trimToEmpty(type))) {
                    return s;
                }
            }
            return null;
        }

        /**
         * 按响应的Content-Type查找（忽略charset等参数），未知时返回null
         */
        public static TalrevexFeignSerialization contentTypeOf(String contentType) {
            // Drops parameters before matching, e.g. "application/x-hessian2; charset=UTF-8"
            // becomes "application/x-hessian2" and gives HESSIAN2. A null Content-Type becomes an
            // empty string and gives null.
            String mime = StringUtils.trimToEmpty(StringUtils.substringBefore(contentType, ";"));
            for (TalrevexFeignSerialization s : values()) {
                if (s.contentType.equalsIgnoreCase(mime)) {
                    return s;
                }
            }
            return null;
        }
    }
}
