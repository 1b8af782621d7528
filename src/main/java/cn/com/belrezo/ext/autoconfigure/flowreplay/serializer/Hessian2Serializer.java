/*
 * Encodes each trace to Hessian2 bytes and back, entirely in memory, with one serializer factory
 * shared by every call. IO failures in either direction are rethrown as FlowReplayException with
 * the original cause attached.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.serializer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 用例文件中每条trace的Hessian2编码
 */
public final class Hessian2Serializer {

    /**
     * One shared factory, so the per-class serializers it builds are reused by every encode and
     * decode.
     */
    private static final SerializerFactory SERIALIZER_FACTORY = new SerializerFactory();

    private Hessian2Serializer() {
    }

    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Hessian2Output output = new Hessian2Output(bos);
        output.setSerializerFactory(SERIALIZER_FACTORY);
        try {
            output.writeObject(obj);
            // close flushes Hessian's internal buffer into the byte stream; toByteArray must run
            // after it or the bytes may be incomplete.
            output.close();
        } catch (IOException e) {
            throw new FlowReplayException("hessian2序列化失败", e);
        }
        return bos.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(bytes));
        input.setSerializerFactory(SERIALIZER_FACTORY);
        try {
            return input.readObject();
        } catch (IOException e) {
            throw new FlowReplayException("hessian2反序列化失败", e);
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
                // 内存流
            }
        }
    }
}
