package cn.com.belrezo.ext.autoconfigure.httpclient.ssre;

/**
 * Implementations wrap one httpclient type, and trySetClient returns false for any client they
 * cannot wrap.
 */
public interface ClientWrapper {
    /**
     * 尝试设置要包装的client
     * @param object httpclient的实例
     * @return 是否能包装此httpclient
     */
    boolean trySetClient(Object object);

    /**
     * 接受的httpclient的class类型
     * @return 类型
     */
    Class acceptableClass();

}
