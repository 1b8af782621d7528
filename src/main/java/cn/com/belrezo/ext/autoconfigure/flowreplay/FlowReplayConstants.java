/*
 * Holds two fixed, unmodifiable string sets used while recording and replaying traffic.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 引流回归常量
 */
public final class FlowReplayConstants {

    /**
     * Only static members, so no instances. Lookups in either HashSet match whole strings exactly.
     */
    private FlowReplayConstants() {
    }

    /**
     * 不录制的请求路径: 录制与回归自身的控制接口
     */
    public static final Set<String> HTTP_EXCLUDE_URI = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "/flow/record", "/flow/record/stop", "/flow/record/result",
            "/flow/replay", "/flow/replay/stop", "/flow/replay/result", "/flow/replay/sysTime", "/flow/replay/timeInit",
            "/favicon.ico")));

    /**
     * 比较参数时跳过的列名: 由数据库或时钟生成的时间列
     */
    public static final Set<String> COLUMN_NAME_WHITELIST = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "gmtCreate", "gmtModified")));
}
