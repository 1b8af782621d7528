/*
 * Events implementing this supply their own topic, which takes precedence over the binding's
 * default topic.
 */
package cn.com.belrezo.ext.stream.support;

public interface StreamMessage {

	String topic();
}
