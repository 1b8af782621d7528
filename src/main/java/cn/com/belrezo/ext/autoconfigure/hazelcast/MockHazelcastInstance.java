/*
 * Implements HazelcastInstance without joining any cluster. getName, getConfig and getUserContext
 * return state held in fields, and shutdown clears the user context. Every other method throws
 * UnsupportedOperationException whose message is the instance name. No method touches the network,
 * and after construction the only state that changes is the user-context map. Callers that need
 * only a name, a Config or a context map can use it; any lookup of a distributed structure fails
 * at the call instead of returning an empty object.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import com.hazelcast.cardinality.CardinalityEstimator;
import com.hazelcast.config.Config;
import com.hazelcast.core.ClientService;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.DistributedObjectListener;
import com.hazelcast.core.Endpoint;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.ICacheManager;
import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IList;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.IdGenerator;
import com.hazelcast.core.LifecycleService;
import com.hazelcast.core.MultiMap;
import com.hazelcast.core.PartitionService;
import com.hazelcast.core.ReplicatedMap;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.durableexecutor.DurableExecutorService;
import com.hazelcast.flakeidgen.FlakeIdGenerator;
import com.hazelcast.logging.LoggingService;
import com.hazelcast.mapreduce.JobTracker;
import com.hazelcast.quorum.QuorumService;
import com.hazelcast.ringbuffer.Ringbuffer;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.hazelcast.transaction.HazelcastXAResource;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionException;
import com.hazelcast.transaction.TransactionOptions;
import com.hazelcast.transaction.TransactionalTask;
import com.hazelcast.core.HazelcastInstance;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单元测试时代替真实 HazelcastInstance 的实例（talrevex.test.mock.hazelcast=true）：不加入集群，
 * 只提供名字、配置和 user context，其它分布式对象都不支持。
 */
public class MockHazelcastInstance implements HazelcastInstance {

    /**
     * One constant serves as the instance name, the Config name and every exception message, so a
     * failure report shows which instance refused the call.
     */
    private static final String NAME = "mock-hazelcast-instance";

    /**
     * Built once per instance, and getConfig returns this same object each time. Settings a caller
     * changes on it stay visible to later callers, though nothing in this class reads them back.
     */
    private final Config config = new Config(NAME);

    /**
     * A ConcurrentHashMap lets several threads read and write the context at once. Like any
     * ConcurrentHashMap, it rejects null keys and values with NullPointerException.
     */
    private final ConcurrentMap<String, Object> userContext = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public <E> IQueue<E> getQueue(String arg0) {
        // The name argument is never read, and this getter and the other structure getters throw
        // before any lookup. For example, getQueue("orders") fails exactly as getQueue(null) does.
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <E> ITopic<E> getTopic(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <E> ISet<E> getSet(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <E> IList<E> getList(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <K, V> IMap<K, V> getMap(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <K, V> ReplicatedMap<K, V> getReplicatedMap(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public JobTracker getJobTracker(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <K, V> MultiMap<K, V> getMultiMap(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public ILock getLock(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <E> Ringbuffer<E> getRingbuffer(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <E> ITopic<E> getReliableTopic(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public Cluster getCluster() {
        // Cluster information is unavailable too. Code that reads members or cluster state gets
        // this exception instead of a result; the actuator endpoint's read operation does this
        // right after getName.
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public Endpoint getLocalEndpoint() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public IExecutorService getExecutorService(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public DurableExecutorService getDurableExecutorService(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <T> T executeTransaction(TransactionalTask<T> arg0) {
        // The task is never invoked: the exception is thrown before the task is touched, so no
        // transactional work runs, with or without options.
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <T> T executeTransaction(TransactionOptions arg0, TransactionalTask<T> arg1) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public TransactionContext newTransactionContext() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public TransactionContext newTransactionContext(TransactionOptions arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public IdGenerator getIdGenerator(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public FlakeIdGenerator getFlakeIdGenerator(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public IAtomicLong getAtomicLong(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <E> IAtomicReference<E> getAtomicReference(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public ICountDownLatch getCountDownLatch(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public ISemaphore getSemaphore(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public Collection<DistributedObject> getDistributedObjects() {
        // Throws instead of returning an empty collection, so a caller that iterates over
        // distributed objects receives the exception.
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public String addDistributedObjectListener(DistributedObjectListener arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public boolean removeDistributedObjectListener(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public Config getConfig() {
        // Returns the field itself, so the Config's name always equals the instance name.
        return config;
    }

    @Override
    public PartitionService getPartitionService() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public QuorumService getQuorumService() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public ClientService getClientService() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public LoggingService getLoggingService() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public LifecycleService getLifecycleService() {
        // Lifecycle queries, such as asking whether the instance is running, also throw. The
        // shutdown method below does not go through a lifecycle service.
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public <T extends DistributedObject> T getDistributedObject(String arg0, String arg1) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public ConcurrentMap<String, Object> getUserContext() {
        // Returns the live map rather than a copy, so entries put by one caller are seen by all
        // others until shutdown.
        return userContext;
    }

    @Override
    public HazelcastXAResource getXAResource() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public ICacheManager getCacheManager() {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public CardinalityEstimator getCardinalityEstimator(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public PNCounter getPNCounter(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public IScheduledExecutorService getScheduledExecutorService(String arg0) {
        throw new UnsupportedOperationException(NAME);
    }

    @Override
    public void shutdown() {
        // Shutting down only empties the user context. There is no stopped flag, so getName,
        // getConfig and getUserContext keep working afterwards, and the context can be filled
        // again.
        userContext.clear();
    }
}
