/*
 * Static helpers around the Cat monitoring client: they check whether Cat is present and enabled,
 * wrap a callback in a transaction that records success or the thrown error, build an
 * already-completed transaction from a given start time, and store message ids in a context for an
 * asynchronous call. completeTransaction and logAsyncCall read the calling thread's message tree
 * and give it a message id when it has none. When Cat is off, the callback runs without a
 * transaction and the completed-transaction helper returns null.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import cn.com.talrevex.boot.cat.CatTools;
import cn.com.talrevex.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;
import com.dianping.cat.message.spi.MessageTree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cat 工具类
 */
public class CatUtils {
    private final static Logger logger = LoggerFactory.getLogger(CatUtils.class);

    /**
     * Private constructor keeps the class static-only.
     */
    private CatUtils() {

    }

    /**
     * 对Transaction 打日志并完成
     */
    public static void completeTransaction(Transaction transaction) {
        // The tree is fetched and given an id only for the debug log line; the transaction is
        // completed whether or not debug logging is on.
        if (logger.isDebugEnabled()) {
            MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
            String messageId = tree.getMessageId();
            if (messageId == null) {
                messageId = Cat.createMessageId();
                tree.setMessageId(messageId);
            }
            printTransactionLog(transaction, tree);

        }
        transaction.complete();
    }

    private static void printTransactionLog(Transaction t, MessageTree tree) {
        if (logger.isDebugEnabled()) {
            logger.debug("mid:{},Cat_type:{},name:{},pid:{},rid:{},thread:{},created:{}", tree.getMessageId(), t.getType(), t.getName(), tree.getParentMessageId(), tree.getRootMessageId(), tree.getThreadName(), t.getTimestamp());

        }
    }

    public static boolean isCatEnabled() {
        // The class check runs first, so CatInstance is consulted only after CatTools reports that
        // the Cat classes exist.
        return isCatClassExists() && CatInstance.isEnable();
    }

    public static boolean isCatClassExists() {
        return CatTools.isCatClassExists();
    }

    /**
     * When Cat is disabled the callback runs directly, with no transaction and no error logging.
     */
    public static <T> T executeInCatTransaction(Callback<T> callback, String type, String name) throws Throwable {
        if (!CatUtils.isCatEnabled()) {
            return callback.invoke();
        } else {
            Transaction transaction = Cat.newTransaction(type, name);
            try {
                T result = callback.invoke();
                // Status "0" marks success; on failure the throwable is logged, set as the status
                // and rethrown, and the finally block completes the transaction on both paths.
                transaction.setStatus("0");
                return result;
            } catch (Throwable ex) {
                Cat.logError(ex);
                transaction.setStatus(ex);
                throw ex;
            } finally {
                transaction.complete();
            }
        }
    }

    public interface Callback<R> {
        R invoke() throws Throwable;
    }

    public static void logAsyncCall(Cat.Context ctx) {
        if (isCatEnabled()) {
            try {
                MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
                String messageId = tree.getMessageId();
                if (messageId == null) {
                    messageId = Cat.getProducer().createMessageId();
                    tree.setMessageId(messageId);
                }

                // The child id is recorded on a RemoteCall event and also handed to the context,
                // so both sides carry the same id.
                String childId = Cat.getProducer().createRpcServerId("default");
                Cat.logEvent("RemoteCall", "async.callable", "0", childId);
                // A tree with no root id is treated as its own root, so root and parent are then
                // the same message id.
                String root = tree.getRootMessageId();
                if (root == null) {
                    root = messageId;
                }

                ctx.addProperty("_catRootMessageId", root);
                ctx.addProperty("_catParentMessageId", messageId);
                ctx.addProperty("_catChildMessageId", childId);
            } catch (Exception e) {
                // 忽略异常
            }

        }
    }

    public static Transaction newCompletedTransaction(String type, String name, long startNanoTime) {
        try {
            if (!isCatEnabled()) {
                return null;
            } else {
                // The start time from startNanoTime is set before complete(), so the duration is
                // measured from that moment; the cast needs the producer to return a
                // DefaultTransaction, and any exception makes the method return null.
                Transaction t = Cat.getProducer().newTransaction(type, name);
                ((DefaultTransaction) t).setDurationStart(startNanoTime);
                t.setStatus("0");
                t.addData("Thread", Thread.currentThread().getName());
                t.complete();
                return t;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
