/*
 * Maps a sampling-event key to an async-profiler command template. Every template samples for 30
 * seconds (-d 30) with one event type.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

/**
 * async-profiler 支持的采样事件；命令模板依次填入 profiler 脚本路径、输出文件、JVM id
 */
public enum AsyncProfilerCommand {
    CPU("cpu", "%s -d 30 -e cpu -f %s %s"),
    ALLOC("alloc", "%s -d 30 -e alloc -f %s %s"),
    LOCK("lock", "%s -d 30 -e lock -f %s %s"),
    WALL("wall", "%s -d 30 -e wall -f %s %s"),
    ITIMER("itimer", "%s -d 30 -e itimer -f %s %s");

    private final String commandKey;
    private final String command;

    AsyncProfilerCommand(String commandKey, String command) {
        this.commandKey = commandKey;
        this.command = command;
    }

    /**
     * Linear, case-sensitive lookup. For example, get("cpu") returns CPU, but get("CPU") or
     * get(null) returns null, so callers must check for null.
     */
    public static AsyncProfilerCommand get(String commandKey) {
        for (AsyncProfilerCommand item : values()) {
            if (item.getCommandKey().equals(commandKey)) {
                return item;
            }
        }
        return null;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public String getCommand() {
        return command;
    }
}
