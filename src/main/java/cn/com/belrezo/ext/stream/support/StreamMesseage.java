/*
 * Contract for internal messages, each able to report its own topic.
 */
package cn.com.belrezo.ext.stream.support;

/** 内部消息接口 **/
public interface StreamMesseage
{
	public String topic();
}
