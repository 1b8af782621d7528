/*
 * Runs a batch of tasks on an executor, waits for all of them, and returns their results in task
 * order.
 */
package cn.com.talrevex.wolf.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 并发工具类
 */
public final class ConcurrentUtils {

    private ConcurrentUtils() {
    }

    /**
     * 把所有任务提交到线程池并阻塞等待全部完成，结果按任务顺序返回；任务抛出的异常原样（或包装为运行时异常）抛出
     */
    public static <T> List<T> submitTasksBlocking(ExecutorService executor, List<? extends Callable<T>> tasks) throws InterruptedException {
        // invokeAll blocks until every task finishes, so the get calls below return at once. An
        // empty task list gives an empty result.
        List<Future<T>> futures = executor.invokeAll(tasks);
        List<T> results = new ArrayList<>(futures.size());
        for (Future<T> future : futures) {
            try {
                results.add(future.get());
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        return results;
    }
}
