/*
 * Process-wide one-way flag: it starts false, and makeReady sets it true for every reader.
 */
package cn.com.belrezo.ext.autoconfigure.web;

public class ServerReadyStatusHolder {

    private static volatile boolean ready = false;

    public static boolean isReady() {
        return ready;
    }

    public synchronized static void makeReady() {
        ServerReadyStatusHolder.ready = true;
    }

}
