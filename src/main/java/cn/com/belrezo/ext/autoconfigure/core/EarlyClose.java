package cn.com.belrezo.ext.autoconfigure.core;

import org.springframework.context.SmartLifecycle;

/**
 * 容器关闭时按 {@link #getPhase()} 提前执行 {@link #stop()} 的组件，子类在stop中释放资源。
 */
public abstract class EarlyClose implements SmartLifecycle {

    private volatile boolean running = false;

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop(Runnable callback) {
        try {
            stop();
        } finally {
            running = false;
            callback.run();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
