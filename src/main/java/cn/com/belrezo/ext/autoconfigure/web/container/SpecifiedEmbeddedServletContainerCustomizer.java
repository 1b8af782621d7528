/*
 * Base class for container-specific customizers that move long-waiting HTTP requests out of a
 * saturated server thread pool. customize passes only factories of the configured type on to
 * customizeSpecified. A subclass hands its request executor to failFastToHttpExecutor, which
 * starts a scheduler that polls that executor's queue. Queued MonitorRunnable tasks that have
 * waited over 50 ms are removed and run on a separate fail-fast pool. destroy calls the subclass
 * shutdown, then stops both the scheduler and the fail-fast pool.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import cn.com.talrevex.wolf.threadpool.NamedThreadFactory;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

public abstract class SpecifiedEmbeddedServletContainerCustomizer<T extends ConfigurableWebServerFactory> 
	implements WebServerFactoryCustomizer, DisposableBean {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    public static final String HTTP_FAIL_FAST_THREAD_NAME_PREFIX = "HttpFailFastThread";
    
    private Class<T> factoryClass;
    
    /**
     * Volatile because the caller of failFastToHttpExecutor writes these fields and the scheduler
     * thread reads them.
     */
    private volatile ThreadPoolExecutor httpExecutor;
    private volatile ThreadPoolExecutor httpFailFastExecutor;
    private volatile ScheduledExecutorService scheduledExecutorService;
    


    public SpecifiedEmbeddedServletContainerCustomizer(Class<T> factoryClass) {
        this.factoryClass = factoryClass;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void customize(WebServerFactory container) {
        // Factories of other types are ignored, so every customizer can receive every factory and
        // only the matching one acts.
        if(factoryClass.isInstance(container)) {
            customizeSpecified((T) container);
        }
    }

    public abstract void customizeSpecified(T container);

    public abstract void shutdownGracefully();
    /**
     * A second call replaces the watched executor but starts no second scanner, because
     * startFailFastService returns once the fail-fast pool exists.
     */
    @SuppressWarnings("rawtypes")
    public void failFastToHttpExecutor(ThreadPoolExecutor httpExecutor) {

        this.httpExecutor = httpExecutor;
        startFailFastService();

    }
    @Override
    public void destroy() throws Exception {
        // shutdownNow on both services interrupts running tasks and discards any still queued.
        shutdownGracefully();
        stopFailFastService();

    }
    /**
     * Returns null while the pool still has room. Tomcat's monitor executor is judged by its
     * submitted count, other pools by active threads. For example, with a maximum of 200 and 150
     * busy, nothing is scanned; the queue is returned only at 200 or more.
     */
    private BlockingQueue<Runnable> getQueueOfHttpExecutor(){
		ExecutorService temp=httpExecutor;
		ThreadPoolExecutor ex=(ThreadPoolExecutor)temp;
		if(ex instanceof TomcatCustomizer.TomcatMonitorThreadPoolExecutor){
			if(((TomcatCustomizer.TomcatMonitorThreadPoolExecutor) ex).getSubmittedCount()<ex.getMaximumPoolSize()){
				return null;
			}
		}else if(ex.getActiveCount()<ex.getMaximumPoolSize()){
			return null;
		}
		return ex.getQueue();
	}
    private void startFailFastService(){
        if(httpFailFastExecutor!=null){
            return;
        }

        // One core thread, a queue of 100 and at most 100 threads: tasks queue until 100 are
        // waiting, then up to 99 more threads start. After that, execute throws
        // RejectedExecutionException, which is logged below.
        httpFailFastExecutor=new ThreadPoolExecutor(1, 100, 60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(100), new NamedThreadFactory(HTTP_FAIL_FAST_THREAD_NAME_PREFIX));
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("HttpFailFastScheduledThread"));
        // First scan after 1000 ms, then every 10 ms.
        scheduledExecutorService.scheduleAtFixedRate(
                ()-> scanHttpThreadQueue()
        , 1000, 10, TimeUnit.MILLISECONDS);
    }

    private void scanHttpThreadQueue() {
        BlockingQueue<Runnable> workQueue = getQueueOfHttpExecutor();
        if(workQueue == null || workQueue.isEmpty()){
            return;
        }
        ExecutorService temp = httpExecutor;
        ThreadPoolExecutor executor = (ThreadPoolExecutor) temp;
        // Only the head of the queue is examined, and scanning stops at the first head task that
        // is not eligible. A task that is not a MonitorRunnable is logged and left in place, which
        // also halts the scan.
        while(!workQueue.isEmpty()) {
            Runnable runnable = workQueue.peek();
            if(runnable == null){
                break;
            }
            boolean needMoveIntoAnotherPool = false;
            if(runnable instanceof MonitorRunnable){
                MonitorRunnable mr = (MonitorRunnable)runnable;
                long createTimeMillis = mr.getSubmitTimeMillis();
                // 在队列中等待超过50ms的任务转入快速失败线程池
                if((System.currentTimeMillis() - createTimeMillis) > TimeUnit.MILLISECONDS.toMillis(50)){
                    needMoveIntoAnotherPool = true;
                }

            } else {
                logger.warn("[NOTIFYME]runnable from httpExecutor is not instanceof MonitorRunnable.");
            }
            if(!needMoveIntoAnotherPool) {
                break;
            }
            // remove can fail if a worker took the task after peek; it is then skipped and the
            // loop looks at the new head.
            boolean removed = workQueue.remove(runnable);
            if(removed) {
                String msg = String.format("%s, Thread pool is EXHAUSTED! Pool Size: %d (active: %d, core: %d, max: %d, largest: %d), Queue Size: %d, Task: %d (completed: %d), Executor status:(isShutdown:%s, isTerminated:%s, isTerminating:%s)"
                        , Thread.currentThread().getName()
                        , executor.getPoolSize()
                        , executor.getActiveCount()
                        , executor.getCorePoolSize()
                        , executor.getMaximumPoolSize()
                        , executor.getLargestPoolSize()
                        , executor.getQueue().size()
                        , executor.getTaskCount()
                        , executor.getCompletedTaskCount()
                        , executor.isShutdown()
                        , executor.isTerminated()
                        , executor.isTerminating()
                );
                logger.warn("Detected that (tomcat/undertow/jetty)'s threadPool is too busy, begin to reject task from queue. moreInfo:{}", msg);
                try{
                    httpFailFastExecutor.execute(runnable);
                }catch (RejectedExecutionException e){
                    logger.warn("[NOTIFYME]put http thread into HttpFailFastThread failed", e);
                }
            }

        }

    }

    private void stopFailFastService(){
        if(scheduledExecutorService!=null){
            scheduledExecutorService.shutdownNow();
        }
        if(httpFailFastExecutor!=null){
            httpFailFastExecutor.shutdownNow();
        }
    }



}
