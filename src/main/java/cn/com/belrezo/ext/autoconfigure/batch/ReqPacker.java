/*
 * Drives batching. A single scheduled thread polls every bucket each millisecond for up to the
 * configured batch size and hands each non-empty list to a worker pool, where BatchHandler runs
 * it. When a batch ends, with or without failure, its waiting requests get state 2 and are woken.
 * Failures, including a pool rejection, are stored as the result so the waiter throws them. The
 * pool can be resized when the environment changes.
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;

public class ReqPacker {

    private static final Logger logger = LoggerFactory.getLogger(ReqPacker.class);

    private ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("merge-request-scheduled"));
    /**
     * Created in init, so refresh depends on init having run first.
     */
    private ThreadPoolExecutor processPool;

    @Resource
    private ReqBucket reqBucket;
    @Resource
    private BatchHandler handler;
    @Resource
    private BatchProperties properties;

    /**
     * Resizes the worker pool when configuration changes at runtime; max is raised first when
     * growing, then core and max are set to match the configured size.
     */
    @EventListener(EnvironmentChangeEvent.class)
    public void refresh() {
        // Core may not exceed max, so max is raised first when growing. Growing from 8 to 16 sets
        // max to 16, then core to 16; shrinking from 16 to 8 lowers core first, then max.
        if (properties.getPoolsize() > processPool.getMaximumPoolSize()) {
            processPool.setMaximumPoolSize(properties.getPoolsize());
        }
        processPool.setCorePoolSize(properties.getPoolsize());
        processPool.setMaximumPoolSize(properties.getPoolsize());
        logger.warn("merge-request-thread-pool refresh poolSize:{}", properties.getPoolsize());
    }

    @PostConstruct
    public void init() {
        //队列异步合并处理
        processPool = new ThreadPoolExecutor(properties.getPoolsize(), properties.getPoolsize(),
                Integer.MAX_VALUE, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new NamedThreadFactory("merge-request"));

        scheduled.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, List<ReqContext>> reqs = reqBucket.poll(properties.getBatchsize());
                    if (!reqs.isEmpty()) {
                        process(reqs);
                    }
                } catch (Exception e) {
                    // Catching here keeps the fixed-rate task alive, since an exception escaping
                    // run would cancel its later runs.
                    logger.error("ReqBucket.poll()", e);
                }
            }
        }, 1, 1, TimeUnit.MILLISECONDS);

        logger.warn("merge-request-scheduled started poolSize:{} batchSize:{}", properties.getPoolsize(), properties.getBatchsize());
    }

    private void process(Map<String, List<ReqContext>> batch) {
        for (Map.Entry<String, List<ReqContext>> entry : batch.entrySet()) {
            try {
                List<ReqContext> reqs = entry.getValue();
                if (!reqs.isEmpty()) {
                    doBatch(entry.getKey(), reqs);
                }
            } catch (RejectedExecutionException rejected) {
                // A rejected batch is completed at once, with the rejection as each waiter's
                // result.
                doNotify(entry.getValue(), rejected);
            }
        }
    }

    private void doBatch(String bucketId, List<ReqContext> reqs) {
        processPool.submit(new Runnable() {
            @Override
            public void run() {
                Exception exception = null;
                try {
                    handler.doBatch(bucketId, reqs);
                } catch (Exception e) {
                    exception = e;
                    logger.error(bucketId, e);
                } finally {
                    doNotify(reqs, exception);
                }
            }
        });
    }

    private void doNotify(List<ReqContext> reqs, Exception exception) {
        for (ReqContext req : reqs) {
            // A result that is already stored is kept; only requests without one get the
            // exception.
            if (exception != null && req.getVolatileResult() == null) {
                req.setResult(exception);
            }
            if (req.getAnnotation().oneway()) {
                continue;
            }
            // Setting the state under the same lock the caller waits on makes the change visible
            // to it and prevents a missed wakeup.
            synchronized (req) {
                req.setState(2);
                req.notify();
            }
        }
    }
}
