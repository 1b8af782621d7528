/*
 * Lists the states of an exchange record, each with an int status and a Chinese description:
 * created, waiting to be claimed, claimed, failed but retryable, and expired unclaimed.
 */
package cn.com.talrevex.dcommons.enums;

public enum ExchangeStatusEnums {
    ExchangeStatusCreate(0, "创建"),
    ExchangeStatusWait((1), "待领取"),
    ExchangeStatusSuccess((2), "领奖成功"),
    ExchangeStatusFail((3), "领奖失败，可以再次尝试"),
    ExchangeStatusOverdue((4), "未领取，过期");

    private int status;

    private String desc;

    ExchangeStatusEnums(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
