/*
 * Runs code inside CAT transactions only when the CAT client is on the classpath and reports
 * itself enabled, and makes a plain call otherwise. completeTransaction closes a transaction the
 * caller already opened, after logging its message ids at debug level; executeInCatTransaction
 * opens, marks and completes one around a callback.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatUtils {

    private static final Logger logger = LoggerFactory.getLogger(CatUtils.class);

    private CatUtils() {

    }

    /**
     * 完成事务逻辑
     *
     * @param t 事务
     */
    public static void completeTransaction(Transaction t) {
        // The thread's message tree gets an id only when debug logging is on, so the logged mid is
        // never null.
        if (logger.isDebugEnabled()) {
            MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
            String messageId = tree.getMessageId();
            if (messageId == null) {
                messageId = Cat.createMessageId();
                tree.setMessageId(messageId);
            }
            printTransactionLog(t, tree);
        }
        t.complete();
    }

    private static void printTransactionLog(Transaction t, MessageTree tree) {
        if (logger.isDebugEnabled()) {
            logger.debug("mid:{},Cat_type:{},name:{},pid:{},rid:{},thread:{},created:{}", tree.getMessageId(), t.getType(),
                    t.getName(), tree.getParentMessageId(), tree.getRootMessageId(), tree.getThreadName(), t.getTimestamp());
        }
    }

    /**
     * 判断是否开启了Cat监控
     *
     * @return true/false 是否开启了CAT监控
     */
    public static boolean isCatEnabled() {
        // Probing the class by name first turns a missing CAT client into false instead of a
        // NoClassDefFoundError from the CatInstance call below.
        try {
            Class.forName("cn.com.talrevex.catmonitor.CatInstance");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return CatInstance.isEnable();
    }

    /**
     * 使用Cat监控
     */
    public static <T> T executeInCatTransaction(Callback<T> callback, String catType, String catName) throws Throwable {
        if (!isCatEnabled()) {
            return callback.invoke();
        }
        Transaction transaction = Cat.newTransaction(catType, catName);
        try {
            T result = callback.invoke();
            transaction.setStatus("0");
            return result;
        } catch (Throwable e) {
            transaction.setStatus(e);
            throw e;
        } finally {
            transaction.complete();
        }
    }

    public interface Callback<R> {
        R invoke() throws Throwable;
    }
}
