/*
 * Wraps each MyBatis executor update or query in a CAT transaction named after the mapped
 * statement id, and logs the SQL command type as an event. Failures are recorded before they are
 * rethrown. When the global switch is off, calls pass straight through with nothing recorded.
 */
package cn.com.talrevex.catmonitor.mybatis;

import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * MyBatis插件：每条SQL记录为一个类型为SQL、名称为 mapper语句id 的CAT Transaction，并记录SQL类型事件
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class})
})
public class CatMybatisPlugin implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if (!CatInstance.isEnable()) {
            return invocation.proceed();
        }
        // All three intercepted signatures take the MappedStatement as their first argument, so
        // this cast holds for each of them.
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        Transaction t = Cat.newTransaction("SQL", mappedStatement.getId());
        // The event name is the lower-cased command type, for example "select" or "update", and it
        // is logged before the statement runs.
        Cat.logEvent("SQL.Method", mappedStatement.getSqlCommandType().name().toLowerCase(), Message.SUCCESS, null);
        try {
            Object result = invocation.proceed();
            t.setStatus(Message.SUCCESS);
            return result;
        } catch (Throwable e) {
            Cat.logError(e);
            t.setStatus(e);
            throw e;
        } finally {
            // Completing in finally closes the transaction on both the success path and the
            // failure path.
            t.complete();
        }
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap builds a proxy only for targets whose types match the intercepted
        // signatures; any other object is returned as it is.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // no properties
    }
}
