/*
 * Buffers items in two separate queues, one for normal traffic and one for perf-test traffic,
 * choosing the queue from the calling thread's perf-test context. It hands the items to a consumer
 * in lists of at most batchSize. Enqueue methods drain full batches synchronously on the calling
 * thread. An optional background thread wakes every maxWaitTimeMillis to flush items that have
 * waited too long. start() must run before any enqueue or query method, and stop() flushes only
 * the normal queue.
 */
package cn.com.talrevex.boot.concurrent;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 可自动批量消费的队列
 *
 * <pre>
 * 按批量、超时消费数据，可自动消费数据的队列。
 *     1、超时消费，指队列中积累了一定数量后，
 * 如积压了 1万条，但距离最后一次推送经过1分钟了，则推送一次数据；
 *     2、批量消费，指单次任务不超过指定数量，
 * 如设置为 50条，则 1分钟 10万条数据，会分为 2000次发送。
 *
 * 当 capacity &lt;= 0 时，队列容量无限
 * 当 maxWaitTimeMillis &lt;= 0 时，不触发超时消费
 * 队列可以批量或者超时消费
 * </pre>
 *
 */
@ThreadSafe
public class BatchConsumeBlockingQueue<T> {
    private static final Logger logger = LoggerFactory.getLogger(BatchConsumeBlockingQueue.class);


    /**
     * Perf-test items are kept apart from normal ones; the two queues get the same capacity each,
     * so filling the perf-test queue does not use up room in the normal queue.
     */
    private LinkedBlockingQueue<T> queue4Normal;
    private LinkedBlockingQueue<T> queue4PerfTest;
    /**
     * 批量消费阈值
     */
    private final int batchSize;
    /**
     * 超时消费阈值
     */
    private final int maxWaitTimeMillis;
    /**
     * 消费方法
     */
    private final Consumer<List<T>> asyncBatchConsumer;
    /**
     * 上次消费时间
     */
    private volatile long lastConsumeTimeMillis4Normal = 0;
    /**
     * These timestamps are compared by the timer against maxWaitTimeMillis and only the batch-size
     * path writes them; both start at 0, so the first timer pass treats any non-empty queue as
     * overdue.
     */
    private volatile long lastConsumeTimeMillis4PerfTest = 0;
    /**
     * 超时检查队列的线程
     */
    private Thread queueThread;
    /**
     * 开始标识，默认为未开始
     */
    private volatile boolean isStarted = false;


    /**
     * 构造批量消费任务队列
     *
     * @param capacity             队列容量
     * @param batchSize            批量大小
     * @param maxWaitTimeMillis    超时毫秒数
     * @param asyncBatchConsumer   批量消费委托
     */
    public BatchConsumeBlockingQueue(int capacity, int batchSize, int maxWaitTimeMillis, Consumer<List<T>> asyncBatchConsumer) {
        Assert.notNull(asyncBatchConsumer, "batchConsumer must not be null");
        // A capacity of 0 or less gives unbounded queues (Integer.MAX_VALUE), so add and offer do
        // not fail for lack of room.
        if (capacity <= 0) {
            queue4Normal = new LinkedBlockingQueue<>();
            queue4PerfTest = new LinkedBlockingQueue<>();
        } else {
            queue4Normal = new LinkedBlockingQueue<>(capacity);
            queue4PerfTest = new LinkedBlockingQueue<>(capacity);
        }
        this.batchSize = batchSize;
        this.maxWaitTimeMillis = maxWaitTimeMillis;
        this.asyncBatchConsumer = asyncBatchConsumer;

        // The timer thread is only created here and started later by start(); with
        // maxWaitTimeMillis of 0 or less, items wait until a full batch forms or stop() runs.
        if (this.maxWaitTimeMillis > 0) {
            initQueueThread();
        }
    }

    /**
     * 初始化超时检查线程
     */
    private void initQueueThread() {
        queueThread = new Thread(() -> {
            while (true) {
                try {
                    // An interrupt during sleep sets the flag again so the check below ends the
                    // loop; stop() ends this thread this way.
                    Thread.sleep(maxWaitTimeMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                consumeQueueWhenTimeout();
            }
        });
    }

    private void consumeQueueWhenTimeout() {
        try {
            // 普通模式
            BlockingQueue<T> queue = determineQueue();
            // This first check uses whatever perf-test context this thread already has. Example:
            // maxWaitTimeMillis 60000, last consume 70000 ms ago and 3 items queued gives 70000 >=
            // 60000, so the 3 items are flushed in one list.
            if (System.currentTimeMillis() - getLastConsumeTimeMillis() >= maxWaitTimeMillis && !queue.isEmpty()) {
                tryBatchConsumeDataWhenTimeout(queue);
            }

            // 压测模式
            InternalPerfTestContext.markAsPerfTest(null, false);
            try {
                queue = determineQueue();
                if (System.currentTimeMillis() - getLastConsumeTimeMillis() >= maxWaitTimeMillis && !queue.isEmpty()) {
                    tryBatchConsumeDataWhenTimeout(queue);
                }
            } finally {
                InternalPerfTestContext.markAsNormal();
            }
        } catch (Throwable e) {
            logger.error("触发消费时发生异常",e);
        }
    }

    /**
     * 开始线程，开始后，自动按超时、批量消费队列
     */
    public synchronized void start() {
        // Repeated calls do nothing, so the timer thread's start is not called twice.
        if (isStarted) {
            return;
        }
        // 标识开始
        isStarted = true;
        if (this.maxWaitTimeMillis > 0) {
            queueThread.start();
        }
    }

    /**
     * 停止队列，此后所有方法都将不可用， 先消费完普通队列中的数据
     */
    public synchronized void stop() {
        if (!isStarted) {
            return;
        }
        // Clearing the flag first makes later enqueue and query calls throw IllegalStateException
        // from determineQueue.
        isStarted = false;
        // 中断线程
        if (this.maxWaitTimeMillis > 0) {
            queueThread.interrupt();
        }

        // Flushes on the calling thread in lists of at most batchSize, e.g. 120 items with
        // batchSize 50 give lists of 50, 50 and 20; the perf-test queue is left as it is.
        BlockingQueue<T> queue = queue4Normal;
        while (!queue.isEmpty()) {
            tryBatchConsumeDataWhenTimeout(queue);
        }
    }

    /**
     * 确定队列
     *
     * @return 根据 压测上下文，确定返回的队列是 普通队列 还是 压测队列。
     */
    private BlockingQueue<T> determineQueue() {
        // Every public method goes through here, so this is where the start() precondition is
        // enforced.
        if (!isStarted) {
            throw new IllegalStateException("not started yet!");
        }
        return InternalPerfTestContext.isCurrentInPerfTestMode() ? queue4PerfTest : queue4Normal;
    }

    /**
     * 更新最后一次消费时间
     */
    private void setLastConsumeTimeMillis() {
        if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
            lastConsumeTimeMillis4PerfTest = System.currentTimeMillis();
        } else {
            lastConsumeTimeMillis4Normal = System.currentTimeMillis();
        }
    }

    /**
     * 获取最后一次消费时间
     *
     * @return 根据 压测上下文，确定返回的时间是 普通队列 还是 压测队列的 最后一次消费时间。
     */
    private long getLastConsumeTimeMillis() {
        return InternalPerfTestContext.isCurrentInPerfTestMode() ? lastConsumeTimeMillis4PerfTest : lastConsumeTimeMillis4Normal;
    }

    /**
     * 尝试按分批消费数据
     * 此方法是内部实现，若同时要入队以及消费数据，自行加锁
     *
     * @param queue 队列
     */
    private void tryBatchConsumeDataWhenExceedBatchSize(BlockingQueue<T> queue) {
        // The size test outside the lock is a quick pre-check; the re-check inside the lock stops
        // two callers from draining the same items, and a caller that loses the race passes an
        // empty list to the consumer. The consumer runs outside the lock, on the enqueuing thread.
        // Example: batchSize 50 with 49 queued; the 50th add drains all 50 in one list.
        while (queue.size() >= batchSize) {
            List<T> list = new ArrayList<>();
            synchronized (this) {
                // 若达到消费阈值
                if (queue.size() >= batchSize) {
                    queue.drainTo(list, batchSize);
                }

                setLastConsumeTimeMillis();
            }
            asyncBatchConsumer.accept(list);
        }
    }

    /**
     * 尝试消费数据，单次最多消费 batchSize 条
     * 此方法是内部实现，若同时要入队以及消费数据，自行加锁
     *
     * @param queue 队列
     */
    private void tryBatchConsumeDataWhenTimeout(BlockingQueue<T> queue) {
        // size() >= 0 holds for every queue, so each call drains up to batchSize items, possibly
        // none, and calls the consumer; callers test emptiness first. This path does not update
        // the last-consume timestamp.
        if (queue.size() >= 0) {
            List<T> list = new ArrayList<>();
            synchronized (this) {
                if (queue.size() >= 0) {
                    queue.drainTo(list, batchSize);
                }
            }
            asyncBatchConsumer.accept(list);
        }
    }

    /**
     * 入队操作1：add
     *
     * @param t 要加入队列的元素
     * @return true 表示成功， false表示未加入
     */
    public boolean add(T t) {
        BlockingQueue<T> queue = determineQueue();
        // On a full bounded queue add throws IllegalStateException, while offer returns false.
        final boolean added = queue.add(t);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * 入队操作2：offer
     *
     * @param t 要加入队列的元素
     * @return true 表示成功， false表示队列已满未加入
     */
    public boolean offer(T t) {
        BlockingQueue<T> queue = determineQueue();
        final boolean added = queue.offer(t);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * 入队操作3：put。 若队列满了，阻塞并等待
     *
     * @param t 要加入队列的元素
     * @throws InterruptedException 中断异常
     */
    public void put(T t) throws InterruptedException {
        // Blocks while the bounded queue is full, then drains full batches as add does.
        BlockingQueue<T> queue = determineQueue();
        // 队列入数据
        queue.put(t);
        // 批量消费
        tryBatchConsumeDataWhenExceedBatchSize(queue);
    }

    /**
     * 入队操作4：offer。 timeout 超时时间，若队列满了，阻塞并等待timeout时间，超时返回false
     *
     * @param t 要加入队列的元素
     * @return true 表示成功， false表示超时未加入
     */
    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        // 队列入数据
        final boolean added = queue.offer(t, timeout, unit);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * Query methods see only the queue of the caller's current mode, so a perf-test thread and a
     * normal thread get different sizes and contents.
     */
    public int remainingCapacity() {
        return determineQueue().remainingCapacity();
    }

    public boolean addAll(Collection<? extends T> c) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (c == this) {
            throw new IllegalArgumentException();
        }
        boolean modified = false;
        // Each element goes through add, so batches may be consumed during the loop, and a full
        // bounded queue throws partway through with earlier elements already queued.
        Iterator<? extends T> e = c.iterator();
        T t;
        while (e.hasNext()) {
            t = e.next();
            if (add(t)) {
                modified = true;
            }
        }
        return modified;
    }

    public int size() {
        return determineQueue().size();
    }

    public boolean isEmpty() {
        return determineQueue().isEmpty();
    }

    public boolean contains(Object o) {
        return determineQueue().contains(o);
    }

    public Iterator<T> iterator() {
        return determineQueue().iterator();
    }

    public Object[] toArray() {
        return determineQueue().toArray();
    }

    public T[] toArray(T[] a) {
        return determineQueue().toArray(a);
    }

    @Override
    public String toString() {
        return determineQueue().toString();
    }
}
