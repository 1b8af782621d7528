/*
 * Exposes the result of the latest etcd refresh as the actuator endpoint "etcdLastRefreshState".
 * markSuccess and markFail replace one shared snapshot of a DateUtils timestamp and a flag; invoke
 * returns it, or null before any mark.
 */
package cn.com.belrezo.ext.autoconfigure.etcd;

import cn.com.talrevex.wolf.utils.DateUtils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class EtcdLastRefreshStateEndpoint extends AbstractEndpoint<EtcdLastRefreshStateEndpoint.EtcdLastRefreshState> {

    /**
     * It is volatile so that request threads see a snapshot set by another thread, and replacing
     * the whole object keeps the time and flag paired.
     */
    private volatile static EtcdLastRefreshState etcdLastRefreshState;

    public static void markSuccess() {
        etcdLastRefreshState = new EtcdLastRefreshState(DateUtils.getSecondStr(new Date()), true);
    }

    public static void markFail() {
        etcdLastRefreshState = new EtcdLastRefreshState(DateUtils.getSecondStr(new Date()), false);
    }


    public EtcdLastRefreshStateEndpoint() {
        super("etcdLastRefreshState");
    }

    @Override
    public EtcdLastRefreshState invoke() {
        return etcdLastRefreshState;
    }


    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class EtcdLastRefreshState {
        private String refreshDatetime;
        private Boolean refreshState;
    }

}
