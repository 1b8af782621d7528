/*
 * Routes JDBC work between the wrapped original pool and a shadow pool, picking one per call by
 * whether PerfTestUtils reports perf-test mode. afterPropertiesSet registers only the original
 * under "original" and reads shadow URL mappings from ".shade" properties. The first perf-test
 * lookup builds the shadow pool once, from a mapped ".shade" URL or else from a "perf__"-prefixed
 * schema found by "show databases", and stores it under "test". onEnvironmentChange clears the
 * built flag so the next perf-test lookup detects again, and close shuts every registered pool.
 * Subclasses say how to read a pool's URL and how to copy a pool onto a new URL.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.datasource;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;

import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.Assert;

public abstract class PerfTestRoutingDataSource<DS extends DataSource>  extends AbstractRoutingDataSource implements AutoCloseable {

    private static final  Logger LOGGER= LoggerFactory.getLogger(PerfTestRoutingDataSource.class);

    private static final String ORIGINAL_DATASOURCE = "original";
    private static final String TEST_DATASOURCE = "test";
    /**
     * 影子库前缀
     */
    public static final String TEST_SCHEME_PREFIX = "perf__";
    private static final String SHADE_SCHEMA = ".shade";

    /**
     * Set only inside initTestDataSource once a shadow pool is built, and read there outside the
     * lock, hence volatile.
     */
    private volatile boolean hasTestDataSource = false;

    /**
     * 是否已经初始化过 压测 数据源
     */
    private volatile boolean testDataSourceInitted = false;

    /**
     * 原始db 名称 如 do、 bi等
     */
    private String originalScheme;

    private final DS originalDataSource;


    private final Environment environment;

    /**
     * Null until initTestDataSource finds a shadow database; determineCurrentLookupKey reads its
     * URL for markDb.
     */
    private volatile DS shadeDataSource;

    /**
     * 用来缓存结果的map
     */
    private final ConcurrentMap<Object, Object> targetDataSources = new ConcurrentHashMap<>();

    /**
     * Not volatile and not locked, so it only stops repeated calls from the same container thread
     * from rebuilding the map.
     */
    private boolean thisInitted = false;

    /**
     * 普通url和影子url的缓存map
     */
    private final ConcurrentMap<String, String> normalDbUrl2shadeUrlMap = new ConcurrentHashMap<>();
    /**
     * 影子db对应的原始key
     */
    private final List<String> dbShadeKeys = Collections.synchronizedList(new ArrayList<>());

    private final PerfTestFootMarker perfTestFootMarker;

    public PerfTestRoutingDataSource(DS originalDataSource,Environment environment,PerfTestFootMarker perfTestFootMarker){
        this.originalDataSource = originalDataSource;
        this.environment = environment;
        this.perfTestFootMarker = perfTestFootMarker;
    }

    @Override
    public void afterPropertiesSet() {
        // Later calls return here, so the "original" entry and the shadow mappings are only set up
        // by the first call.
        if (thisInitted) {
            return;
        }
        thisInitted = true;
        // 只放入原始数据源
        targetDataSources.put(ORIGINAL_DATASOURCE, originalDataSource);
        // 获取原始数据源的scheme
        String originalUrl = getJdbcUrl(originalDataSource);
        this.originalScheme = getOriginalScheme(originalUrl);

        // determineTargetDataSource below reads this class's own map, so a pool put under "test"
        // later is found without calling setTargetDataSources again.
        super.setTargetDataSources(targetDataSources);
        //初始化影子库的map
        this.initShadeDbMap();
        super.afterPropertiesSet();
    }

    /**
     * For a key such as "x.url.shade" it strips ".shade" to get "x.url". Only when that property
     * equals the original pool's URL does it map original URL to the shadow value. Entries are
     * overwritten on change but never removed, and the matched keys are kept once each in
     * dbShadeKeys.
     */
    private void initShadeDbMap() {
        LinkedHashMap<String,Object> properties = SpringEnvironmentUtils.getFlatEnvironments(this.environment);
        properties.forEach((key,value)->{
            if(key.endsWith(SHADE_SCHEMA)){
                String key1 = key.replace(SHADE_SCHEMA,"");
                String dbUrl = environment.getProperty(key1);
                String originUrl = getJdbcUrl(originalDataSource);
                // A missing property gives null, and equals then returns false, so that key is
                // skipped.
                if(originUrl.equals(dbUrl)){
                    normalDbUrl2shadeUrlMap.put(dbUrl,value.toString());
                    if(!dbShadeKeys.contains(key)){
                        dbShadeKeys.add(key);
                    }
                }
            }
        });
    }

    protected abstract String getJdbcUrl(DS datasource);

    /**
     * 返回影子库对应的新数据源，没有影子库时返回null
     */
    private DS getTestDataSource(DS originalDataSource) {

        // An explicit ".shade" mapping wins; the schema scan below runs only when none is mapped.
        String testUrl = normalDbUrl2shadeUrlMap.get(getJdbcUrl(originalDataSource));
        /**
         * 如果没配置影子库配置，检测本库下面是否存在 perf__ 开头  如 do 库在本库存在 perf__do
         */
        if (StringUtils.isBlank(testUrl) && StringUtils.isNotBlank(originalScheme)) {
            Set<String> schemes = new HashSet<>();
            try (
                    Connection connection = originalDataSource.getConnection();
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("show databases")
            ) {
                while (rs.next()) {
                    schemes.add(rs.getString(1));
                }
            } catch (SQLException e) {
                // The exception leaves initTestDataSource before testDataSourceInitted is set, so
                // the next perf-test call tries again.
                throw new RuntimeException(e);
            }
            LOGGER.info("schemes of originalScheme:{}", schemes);
            // For originalScheme "do" the server must list a schema named "perf__do".
            if (schemes.contains(TEST_SCHEME_PREFIX + originalScheme)) {
                testUrl = getTestUrl(getJdbcUrl(originalDataSource));
            }
        }
        if (testUrl == null) {
            return null;
        }
        return copyDataSource(testUrl,originalDataSource);
    }

    protected abstract DS copyDataSource(String testUrl, DS originalDataSource);

    private String getTestUrl(String originalUrl) {
        int index = originalUrl.indexOf("//");
        if(index > 0){
            String beforeString = StringUtils.substring(originalUrl,0,index + 2);
            String afterUrl = StringUtils.substring(originalUrl,index + 2);
            int index1 = afterUrl.indexOf('/');
            if(index1 > 0){
                return beforeString + afterUrl.substring(0, index1 + 1) + TEST_SCHEME_PREFIX + afterUrl.substring(index1+1);
            }
            throw new IllegalArgumentException(originalUrl + " is invalid");
        }else{
            throw new IllegalArgumentException(originalUrl + " is invalid");
        }
    }

    private String getOriginalScheme(String originalUrl){
        if(originalUrl.startsWith("jdbc:phoenix")){
            return null;
        }
        int index = originalUrl.indexOf("//");
        if(index > 0){
            originalUrl = StringUtils.substring(originalUrl,index+2);
        }
        index = originalUrl.indexOf('/');
        if(index > 0){
            originalUrl = originalUrl.substring(index + 1);
            int index1 = originalUrl.indexOf('?');
            if(index1 > 0){
                return originalUrl.substring(0,index1);
            }
            return originalUrl;
        }else{
            throw new IllegalArgumentException(originalUrl + " is invalid");
        }
    }

    /**
     * Looks the key up in this class's map with no fallback target, so an unknown key throws
     * IllegalStateException.
     */
    @Override
    protected DataSource determineTargetDataSource(){
        Assert.notNull(this.targetDataSources, "DataSource router not initialized");
        Object lookupKey = determineCurrentLookupKey();
        DataSource dataSource = (DataSource)this.targetDataSources.get(lookupKey);
        if (dataSource == null) {
            throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]");
        }
        return dataSource;
    }

    /**
     * In perf-test mode the only results are "test" or an exception, so perf traffic through this
     * router does not reach the original database.
     */
    @Override
    protected Object determineCurrentLookupKey(){
        //压测模式
        if (PerfTestUtils.isPerfTestEnv()) {
            if(!testDataSourceInitted){
                initTestDataSource();
            }
            if(hasTestDataSource){
                perfTestFootMarker.markDb(getJdbcUrl(this.shadeDataSource));
                return TEST_DATASOURCE;
            }else{
                //没有影子库，放弃本次请求
                throw new HystrixBadRequestException("",new IllegalStateException(getJdbcUrl(this.originalDataSource) + "的影子库不存在，放弃本次请求（如果在创建影子库后仍然遇到此异常，请在棱镜进行【刷新配置】操作后再试）"));
            }
        }
        //正常情况
        return ORIGINAL_DATASOURCE;
    }

    /**
     * Double-checked: the caller tests the flag without the lock and this block tests it again, so
     * only one thread builds the pool. A newly built pool replaces the one under "test", and the
     * replaced pool is closed when it is AutoCloseable and a different object. The flag is set
     * even when no shadow is found, so perf requests keep failing fast until onEnvironmentChange
     * resets it.
     */
    private void initTestDataSource(){
        synchronized (this) {
            if(testDataSourceInitted){
                return;
            }
            DS testDataSource = getTestDataSource(this.originalDataSource);
            //有压测数据库
            if (testDataSource != null) {
                hasTestDataSource = true;
                this.shadeDataSource = testDataSource;
                Object previous = targetDataSources.put(TEST_DATASOURCE, testDataSource);
                if (previous instanceof AutoCloseable && previous != testDataSource) {
                    try {
                        ((AutoCloseable) previous).close();
                    } catch (Exception e) {
                        LOGGER.warn("close previous test datasource failed", e);
                    }
                }

                LOGGER.info("检测到对数据库：{}的压测行为，已初始化压测专用数据库连接池",originalScheme);
            } else {
                //无法启动压测流量
                LOGGER.warn(getJdbcUrl(this.originalDataSource) + " 没有对应的影子数据库（在同个库中以perf__开头的scheme, 或者添加.shade配置），如果你配置了，需要【刷新配置】生效");
            }
            testDataSourceInitted = true;
        }
    }

    /**
     * Each close failure is swallowed so the remaining pools still get closed. The method shares
     * the instance lock with initTestDataSource.
     */
    @Override
    public synchronized void close() throws Exception {

        Collection<Object> originalDataSources = this.targetDataSources.values();
        for (Object obj : originalDataSources) {
            try {
                if(obj instanceof AutoCloseable){
                    ((AutoCloseable) obj).close();
                }else{
                    LOGGER.warn("[notifyme]DataSourceClass:{} 没有实现AutoCloseable，无法关闭, 需要实现之",obj.getClass().toString());
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * 监听环境变更，影子库配置改变或尚无影子库时，下次压测请求重新初始化压测数据源
     */
    public void onEnvironmentChange(EnvironmentChangeEvent event) {
        // A change to any ".shade" key reloads the mappings and forces detection again. Other
        // changes reset the flag only when no shadow was found before, so a newly created "perf__"
        // schema can be picked up without disturbing a working shadow pool.
        Set<String> keys = event.getKeys();
        if(keys.stream().anyMatch(s-> s.endsWith(SHADE_SCHEMA))){
            //影子库发生配置改变
            initShadeDbMap();
            // Forces re-detection on the next perf-test request. An existing shadow pool is
            // closed once a new one replaces it in the map.
            if(testDataSourceInitted){
                testDataSourceInitted = false;
            }
        }else{
            if(testDataSourceInitted){
                if(!hasTestDataSource){
                    testDataSourceInitted = false;
                }
            }
        }
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    /**
     * Null until the first perf-test lookup has built a shadow pool.
     */
    public DataSource getShadeDataSource() {
        return shadeDataSource;
    }
}
