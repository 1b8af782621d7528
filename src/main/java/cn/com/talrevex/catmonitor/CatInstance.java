/*
 * Holds a process-wide on/off switch for CAT reporting. The volatile flag makes a change made by
 * one thread visible to all other threads.
 */
package cn.com.talrevex.catmonitor;

/**
 * CAT监控的总开关：关闭后各CAT埋点不再上报（默认开启）
 */
public final class CatInstance {

    private static volatile boolean enable = true;

    private CatInstance() {
    }

    public static boolean isEnable() {
        return enable;
    }

    public static void enable() {
        enable = true;
    }

    public static void disable() {
        enable = false;
    }
}
