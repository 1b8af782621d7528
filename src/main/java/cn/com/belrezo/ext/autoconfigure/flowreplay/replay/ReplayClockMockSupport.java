/*
 * In replay mode, replaces System.currentTimeMillis with a clock that advances with real elapsed
 * nanoTime, shifted by an offset from setOffsetMillis. The static initializer installs the JMockit
 * agent via ByteBuddy before mocking, so nothing changes until this class loads.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;

import mockit.Mock;
import mockit.MockUp;
import mockit.internal.startup.Startup;

import net.bytebuddy.agent.ByteBuddyAgent;

public class ReplayClockMockSupport {

    private static final long REAL_START_MILLIS = System.currentTimeMillis();
    private static final long REAL_START_NANOS = System.nanoTime();
    /**
     * Volatile, so an offset set on one thread is seen by the mocked clock on others.
     */
    private static volatile long OFFSET_MILLIS = 0;

    static {
        if (FlowReplayUtils.isReplayEnv()) {
            Startup.premain(null, ByteBuddyAgent.install());
            init();
        }
    }

    /**
     * 回放环境下替换 System.currentTimeMillis()，在真实流逝时间上叠加偏移量
     */
    private static void init() {
        new MockUp<System>() {
            @Mock
            public long currentTimeMillis() {
                return millisSinceClassInit() + REAL_START_MILLIS + OFFSET_MILLIS;
            }
        };
    }

    private static long millisSinceClassInit() {
        // Truncates: 2,500,000 ns elapsed gives 2 ms.
        return (System.nanoTime() - REAL_START_NANOS) / 1_000_000L;
    }

    public static void setOffsetMillis(long offsetMillis) {
        ReplayClockMockSupport.OFFSET_MILLIS = offsetMillis;
    }

}
