/*
 * Records the outcome of the latest etcd configuration refresh in a static field and exposes it as
 * a read-only actuator endpoint. markSuccess and markFail overwrite it with a fresh timestamped
 * record, and a read returns whatever was stored last.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.actuate;

import cn.com.talrevex.wolf.utils.DateUtils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 类EtcdLastRefreshStateEndpoint.java的实现描述：自定义etcd动态刷新状态http查询
 */
@Endpoint(id = "etcd-last-refresh-state")
public class EtcdLastRefreshStateEndpoint {

	/**
	 * Static and volatile so that a mark made on any thread is visible to the endpoint bean. It
	 * stays null until the first mark.
	 */
	private static volatile EtcdLastRefreshState etcdLastRefreshState;

	/**
	 * 标记最近1次etcd配置刷新成功
	 */
	public static void markSuccess() {
		etcdLastRefreshState = new EtcdLastRefreshState(DateUtils.getSecondStr(new Date()), true);
	}

	/**
	 * 标记最近1次etcd配置刷新失败
	 */
	public static void markFail() {
		etcdLastRefreshState = new EtcdLastRefreshState(DateUtils.getSecondStr(new Date()), false);
	}

	@ReadOperation
	public EtcdLastRefreshState getEtcdLastRefreshState() {
		return etcdLastRefreshState;
	}

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	static class EtcdLastRefreshState {
		private String refreshDatetime;
		private Boolean refreshState;
	}
}
