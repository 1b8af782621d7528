/*
 * Base of every recorded call in a trace. It holds the trace id, the span id and the captured call
 * stack, and gives subclasses Kryo helpers that turn values into byte arrays and back. Null maps
 * to null in both directions, and any runtime failure is rethrown as a KryoException that keeps
 * the cause.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.io.Serializable;

import org.objenesis.strategy.StdInstantiatorStrategy;

import shaded.com.esotericsoftware.kryo.KryoException;

/**
 * 调用链中的一个调用. 参数值与返回值以Kryo字节保存, 读取时反序列化.
 */
public abstract class FlowReplaySpan implements Serializable {

    private static final long serialVersionUID = 6020839434126528416L;

    /**
     * Kryo instances are not thread-safe, so each thread gets its own instance, configured once on
     * first use.
     */
    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        // Unregistered classes are accepted, shared references and cycles are preserved, and
        // classes without a no-arg constructor are created through Objenesis as a fallback.
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    private String traceId;

    private String spanId;

    /**
     * 用例中的调用栈, 见 {@link #convertToDetail(String)}
     */
    private String stackFrames;

    public abstract SpanType getSpanType();

    /**
     * 写入用例前附上该span的调用栈
     */
    public void convertToDetail(String stackFrames) {
        this.stackFrames = stackFrames;
    }

    protected static byte[] serialize(Object value) {
        if (value == null) {
            return null;
        }
        // Starts with a 256-byte buffer and no upper limit (-1), so large values grow the buffer
        // instead of overflowing.
        try (Output output = new Output(256, -1)) {
            KRYO.get().writeClassAndObject(output, value);
            return output.toBytes();
        } catch (RuntimeException e) {
            // The class name of the failing value goes into the message to show which argument or
            // result could not be encoded.
            throw new KryoException("序列化失败:" + value.getClass().getName(), e);
        }
    }

    protected static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (Input input = new Input(bytes)) {
            return KRYO.get().readClassAndObject(input);
        } catch (RuntimeException e) {
            throw new KryoException("反序列化失败", e);
        }
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getStackFrames() {
        return stackFrames;
    }
}
