package cn.com.belrezo.ext.stream.support;

/**
 * 消息头
 * 
 */
public class StreamMessageHeaders
{
	/* Topic **/
	public static final String TOPIC = "TOPIC";

	/* 消息ID **/
	public static final String MESSAGE_ID = "MESSAGE_ID";

    /* 绑定通道名称 **/
    public static final String BINGING_NAME = "BINGING_NAME";
}
