package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.data.mongodb.MongoDatabaseFactory;

import com.mongodb.client.MongoDatabase;

/**
 * Sends perf-test reads and writes of Spring Data MongoDB to the shadow database: the database of
 * the same name with the "perf__" prefix on the same server.
 */
@Aspect
public class SpringDataMongodbPerfAspect {

    private static final String TEST_DATABASE_PREFIX = "perf__";

    /**
     * Configured connection URI of each original database, by database name.
     */
    public static final Map<String, String> OriginDataBaseUri = new ConcurrentHashMap<>();

    /**
     * Only the no-argument getMongoDatabase() matches. The getMongoDatabase(String) call below is
     * not advised, and it is made on the target, not the proxy.
     */
    @Around("execution(* org.springframework.data.mongodb.MongoDatabaseFactory.getMongoDatabase())")
    public Object getMongoDatabase(ProceedingJoinPoint joinPoint) throws Throwable {
        MongoDatabase database = (MongoDatabase) joinPoint.proceed();
        // The prefix check keeps an already-shadow database from being prefixed twice: "orders"
        // becomes "perf__orders", never "perf__perf__orders".
        if (!InternalPerfTestContext.isCurrentInPerfTestMode() || database.getName().startsWith(TEST_DATABASE_PREFIX)) {
            return database;
        }
        // Resolves the shadow database through the same factory, so it is on the same server and
        // uses the same credentials.
        MongoDatabaseFactory factory = (MongoDatabaseFactory) joinPoint.getTarget();
        return factory.getMongoDatabase(TEST_DATABASE_PREFIX + database.getName());
    }
}
