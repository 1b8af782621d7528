/*
 * Runs work inside Cat monitoring transactions, completes transactions with optional debug
 * logging, and holds a per-thread TransactionExt. A static check at class load records whether
 * CatInstance is on the classpath. isCatEnabled reads that flag before it touches CatInstance, and
 * executeInCatTransaction runs a plain call when Cat is off. Callers set, read and clear the
 * thread-local context themselves; no method here fills it.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cat 工具类
 *
 */
public class CatUtils {
    private static final Logger logger = LoggerFactory.getLogger(CatUtils.class);
    /**
     * A value set here stays on the thread until clearCurrentTransaction removes it, which matters
     * when threads are pooled and reused.
     */
    private static final ThreadLocal<TransactionExt> CONTEXT = new ThreadLocal<CatUtils.TransactionExt>();
    
    private static final boolean IS_CAT_CLASS_EXISTS;
    
    static {
        boolean isCatClassExists = true;
        try {
            // Only whether the class loads is tested. ClassNotFoundException turns the flag false,
            // so isCatEnabled stops before CatInstance is referenced.
            Class.forName("cn.com.talrevex.catmonitor.CatInstance");
        } catch (ClassNotFoundException e) {
            isCatClassExists = false;
        }
        IS_CAT_CLASS_EXISTS = isCatClassExists;
    }

    private CatUtils() {
    }

    public static void setCurrentTransaction(TransactionExt transaction) {
        CONTEXT.set(transaction);
    }

    public static TransactionExt getCurrentTransaction() {
        return CONTEXT.get();
    }

    public static void clearCurrentTransaction() {
        CONTEXT.remove();
    }

    public static void completeTransaction(Transaction transaction) {
        if (logger.isDebugEnabled()) {
            // Logging needs a message id. When the thread's tree has none yet, one is created and
            // stored on the tree, so the logged id is the id the tree then carries.
            MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
            String messageId = tree.getMessageId();
            if (messageId == null) {
                messageId = Cat.createMessageId();
                tree.setMessageId(messageId);
            }
            printTransactionLog(transaction, tree);
        }
        // Runs whether or not debug logging is on; the block above only reads and fills the tree.
        transaction.complete();
    }

    private static void printTransactionLog(Transaction t, MessageTree tree) {
        if (logger.isDebugEnabled()) {
            logger.debug("mid:{},Cat_type:{},name:{},pid:{},rid:{},thread:{},created:{}",
                tree.getMessageId(), t.getType(), t.getName(), tree.getParentMessageId(), tree.getRootMessageId(), tree.getThreadName(), t.getTimestamp());
        }
    }

    public static boolean isCatEnabled() {
        // The class check comes first so CatInstance is never touched when the class is absent.
        return isCatClassExists() && CatInstance.isEnable();
    }
    
    public static boolean isCatClassExists() {
        return IS_CAT_CLASS_EXISTS;
    }
    
    public static <T> T executeInCatTransaction(Callback<T> callback, String type, String name) throws Throwable {
        if (!isCatEnabled()) {
            // With Cat off the callback runs bare: no transaction is made, and its exceptions pass
            // straight through.
            return callback.invoke();
        }

        Transaction transaction = Cat.newTransaction(type, name);
        try {
            T result = callback.invoke();
            // Status "0" marks success; on failure the throwable itself becomes the status.
            transaction.setStatus("0");
            return result;
        } catch (Throwable e) {
            Cat.logError(e);
            transaction.setStatus(e);
            // 异常不改成unchecked异常，调用者视情况catch即可
            throw e;
        } finally {
            // Runs on both paths after the status is set, so a callback that throws still closes
            // its transaction.
            transaction.complete();
        }
    }

    public interface Callback<R> {
        R invoke() throws Throwable;
    }

    /**
     * Pairs a Cat transaction with a name so both can sit in the thread-local context.
     */
    public static class TransactionExt {
        private Transaction transaction;
        private String      transactionName;

        public Transaction getTransaction() {
            return transaction;
        }

        public void setTransaction(Transaction transaction) {
            this.transaction = transaction;
        }

        public String getTransactionName() {
            return transactionName;
        }

        public void setTransactionName(String transactionName) {
            this.transactionName = transactionName;
        }
    }
}
