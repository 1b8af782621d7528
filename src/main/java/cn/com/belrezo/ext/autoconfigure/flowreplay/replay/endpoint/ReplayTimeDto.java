/*
 * Serializable request body that carries the id of the report whose replay time is initialized.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint;

import java.io.Serializable;

import lombok.Data;

/**
 * 回放时间初始化请求体
 */
@Data
public class ReplayTimeDto implements Serializable {

    private static final long serialVersionUID = -1436722553541839232L;

    private Long reportId;
}
