/*
 * Watches garbage collection of this JVM by running jstat as a child process and raising alerts
 * from its output. After the main context is refreshed, init starts a thread that reads jstat's
 * output line by line and passes each line to a JstatAlerter. The alerter learns the column
 * positions from the header line. Then, once a minute, it stores the young and full GC counts and
 * times in a bounded queue and hands that queue to every injected GcAlerter. destroy only sets a
 * cancel flag. The queue is touched only on the jstat thread.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.dbexec.JvmIdTool;
import cn.com.belrezo.ext.autoconfigure.monitor.jvm.alert.GcAlerter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;

/**
 * Gc频次监控和Gc暂停告警
 *
 */
public class GcMonitor implements DisposableBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(GcMonitor.class);

    /**
     * The VM id fills %s, and the 5000 ms interval makes jstat print one data line about every
     * five seconds; the sampling period below depends on this.
     */
    private static final String JSTAT_GC_COMMAND = "jstat -gc %s 5000";

    /**
     * Volatile because init assigns it on the event thread while destroy reads it on the shutdown
     * thread.
     */
    private volatile JstatThread jstatThread;

    @Autowired
    private List<GcAlerter> gcAlerters;

    @EventListener(MainContextRefreshedEvent.class)
    public void init() {
        jstatThread = new JstatThread();
        // A separate thread is needed because reading jstat output blocks for as long as the
        // process runs.
        Thread thread = new Thread(jstatThread);
        thread.start();
    }

    @Override
    public void destroy() throws Exception {
        jstatThread.stop();
    }

    /**
     * 采集线程
     */
    private class JstatThread implements Runnable {
        private volatile boolean jstatThreadCanceled = false;
        private final JstatAlerter jstatAlerter = new JstatAlerter();

        @Override
        public void run() {
            String command = String.format(JSTAT_GC_COMMAND, JvmIdTool.getVmId());
            // ProcessBuilder uses no shell, so the command is split on single spaces into the
            // program name and its arguments.
            ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
            // Merges stderr into stdout so jstat's error text is read by the same loop instead of
            // filling an unread pipe.
            processBuilder.redirectErrorStream(true);
            Process p;
            try {
                p = processBuilder.start();
            } catch (IOException e) {
                LOGGER.warn("jstat命令启动异常, gc监控未启动, error={}", e.getMessage());
                return;
            }
            try (InputStream is = p.getInputStream();
                 BufferedReader bs = new BufferedReader(new InputStreamReader(is))) {
                String line;
                // The cancel flag is checked only after readLine returns, so stop takes effect
                // once the next line arrives (up to about five seconds) or the stream ends.
                while ((line = bs.readLine()) != null && !jstatThreadCanceled) {
                    jstatAlerter.collect(line);
                }
            } catch (IOException e) {
                LOGGER.warn("jstat命令执行异常, gc监控停止, error={}", e.getMessage());
            }
            LOGGER.info("jstatThread completed!!");
        }

        public void stop() {
            jstatThreadCanceled = true;
        }
    }

    /**
     * 采样器
     */
    private class JstatAlerter {
        private static final int PERIOD_COUNT = 12;
        private static final int QUEUE_MAX_SIZE = 60;

        private volatile Map<String, Integer> columnIndexMap;
        /**
         * Counts down once per data line. At five seconds per line, reaching zero from 12 gives
         * one sample about every 60 seconds.
         */
        private final AtomicInteger periodCounter = new AtomicInteger(PERIOD_COUNT);
        private final LinkedList<JstatPoint> jstatPointQueue = new LinkedList<>();

        public void collect(String line) {
            if (StringUtils.isBlank(line)) {
                return;
            }
            String[] columns = line.trim().split(" +");

            //表头
            if (columnIndexMap == null && "S0C".equals(columns[0])) {
                Map<String,Integer> columnIndexMapTemp = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    columnIndexMapTemp.put(columns[i],i);
                }
                columnIndexMap = columnIndexMapTemp;
                return;
            }

            //采样未开启
            if (columnIndexMap == null) {
                return;
            }

            //每分钟采集记录一次
            if (periodCounter.decrementAndGet() < 1) {
                String fgc = columns[columnIndexMap.get("FGC")];
                String fgct = columns[columnIndexMap.get("FGCT")];
                String ygc = columns[columnIndexMap.get("YGC")];
                String ygct = columns[columnIndexMap.get("YGCT")];
                jstatPointQueue.offer(new JstatPoint(fgc, fgct, ygc, ygct));
                // With at most 60 points at one per minute, the queue holds about an hour of
                // history. The oldest point is dropped first.
                if (jstatPointQueue.size() > QUEUE_MAX_SIZE) {
                    jstatPointQueue.poll();
                }
                tryAlert();
                periodCounter.set(PERIOD_COUNT);
            }
        }

        public void tryAlert() {
            for (GcAlerter alerter : gcAlerters) {
                alerter.run(jstatPointQueue);
            }
        }
    }

}
