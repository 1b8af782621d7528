/*
 * Queues intercepted requests per target method. Perf-test requests get buckets of their own, so a
 * batch never mixes them with normal traffic. Submitters add to a bucket created on first use, and
 * the polling thread drains up to a batch size from every bucket. A request's state is 0 when
 * queued and 1 when polled; the packer later sets it to 2.
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

public class ReqBucket {

    @Resource
    private BatchProperties properties;

    private final static ConcurrentMap<String, Bucket> buckets = new ConcurrentHashMap<>();

    public void submit(ReqContext req) {
        String bucketId = req.getFullMethodName() ;

        // 属于性能测试的流量需要和正常流量隔离开来分别合并
        if(req.isCurrentInPerfTestMode()) {
            bucketId = "PerfTest:" + bucketId;
        }

        Bucket bucket = buckets.computeIfAbsent(bucketId, k -> new Bucket());
        req.setState(0);
        bucket.submit(req);
    }

    public Map<String, List<ReqContext>> poll(int num) {
        Map<String, List<ReqContext>> reqs = new HashMap<>();
        for (Map.Entry<String, Bucket> entry : buckets.entrySet()) {
            Bucket bucket = entry.getValue();
            if (bucket != null) {
                List<ReqContext> batch = bucket.poll(num);
                if (!batch.isEmpty()) {
                    reqs.put(entry.getKey(), batch);
                }
            }
        }
        return reqs;
    }

    class Bucket {
        /**
         * Holds the queue length so the limit check does not have to walk the linked queue.
         */
        private AtomicLong size = new AtomicLong(0);
        private ConcurrentLinkedQueue<ReqContext> queue = new ConcurrentLinkedQueue<>();

        /**
         * Rejects a new request when the oldest queued request has waited more than 10 ms or the
         * queue already holds the configured maximum. The interceptor then runs the call directly.
         */
        public void canSubmit() {
            ReqContext req = queue.peek();
            if (req != null) {
                long wait = System.currentTimeMillis() - req.getTimestamp();
                if (wait > 10) {
                    throw new RejectedExecutionException("Queue wait:" + wait + "ms");
                }
            }
            if (size.get() >= properties.getMaxqueue()) {
                throw new RejectedExecutionException("Queue is Full :" + properties.getMaxqueue());
            }
        }

        public void submit(ReqContext req) {
            canSubmit();
            size.incrementAndGet();
            queue.add(req);
        }

        public List<ReqContext> poll(int num) {
            List<ReqContext> reqs = new ArrayList<>(num);
            for (int i = 0; i < num; i++) {
                ReqContext req = queue.poll();
                if (req == null) {
                    break;
                }
                reqs.add(req);
                req.setState(1);
            }
            int batchNum = reqs.size();
            if (batchNum > 0) {
                // With num 50 and 120 requests queued, 50 are taken, size drops by 50, and 70 are
                // left for the next poll.
                size.getAndAdd(-batchNum);
            }
            return reqs;
        }
    }
}
