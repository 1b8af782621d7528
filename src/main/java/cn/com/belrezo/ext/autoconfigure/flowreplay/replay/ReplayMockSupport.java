/*
 * In replay environments only, installs a runtime agent and JMockit mocks.
 * System.currentTimeMillis then returns real elapsed time shifted by the offset set through
 * setOffsetMillis, and UUID.toString returns one fixed string.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;

import java.util.UUID;

import mockit.Mock;
import mockit.MockUp;
import mockit.internal.startup.Startup;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * {@link ReplayContextHolder}
 * 原理是通过javaagent 来修改字节码, 这里没办法限定范围
 */
public class ReplayMockSupport {

    private static final long REAL_START_MILLIS;
    private static final long REAL_START_NANOS;
    private static volatile long OFFSET_MILLIS = 0L;

    static {
        // Both are captured before any mock exists, giving the real base the mocked clock advances
        // from.
        REAL_START_MILLIS = System.currentTimeMillis();
        REAL_START_NANOS = System.nanoTime();
        if (FlowReplayUtils.isReplayEnv()) {
            Startup.premain(null, ByteBuddyAgent.install());
            init();
        }
    }

    private static void init() {
        new MockUp<System>() {
            @Mock
            public long currentTimeMillis() {
                // Elapsed time comes from nanoTime because calling currentTimeMillis here would
                // reach this mock again.
                return millisSinceClassInit() + REAL_START_MILLIS + OFFSET_MILLIS;
            }
        };
        new MockUp<UUID>() {
            @Override
            @Mock
            public String toString() {
                return "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%";
            }
        };
    }

    private static long millisSinceClassInit() {
        return (System.nanoTime() - REAL_START_NANOS) / 1000000L;
    }

    public static void setOffsetMillis(long offsetMillis) {
        OFFSET_MILLIS = offsetMillis;
    }
}
