package cn.com.talrevex.boot.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 始终为非负数的原子计数器，到达 Integer.MAX_VALUE 后从0重新开始，可直接用于取模轮询
 */
public class AtomicPositiveInteger extends Number {

    private static final long serialVersionUID = 1L;

    private final AtomicInteger i;

    public AtomicPositiveInteger(int initialValue) {
        i = new AtomicInteger(initialValue & Integer.MAX_VALUE);
    }

    public final int getAndIncrement() {
        return i.getAndIncrement() & Integer.MAX_VALUE;
    }

    public final int get() {
        return i.get() & Integer.MAX_VALUE;
    }

    @Override
    public int intValue() {
        return get();
    }

    @Override
    public long longValue() {
        return get();
    }

    @Override
    public float floatValue() {
        return get();
    }

    @Override
    public double doubleValue() {
        return get();
    }
}
