/*
 * Process-wide in-service flag, false until set; volatile so a change made on one thread is seen
 * at once by request threads reading it.
 */
package cn.com.belrezo.ext.autoconfigure.web;

/**
 * 服务是否在线(InService)：启动预热完成后置为true，优雅关闭开始时置为false；/monitor/check据此应答。
 */
public final class ServerStatusHolder {

    private static volatile boolean inService = false;

    private ServerStatusHolder() {
    }

    public static boolean isInService() {
        return inService;
    }

    public static void setInService(boolean inService) {
        ServerStatusHolder.inService = inService;
    }
}
