/*
 * Reads a message's topic name from its TOPIC header.
 */
package cn.com.belrezo.ext.stream.support;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

/**
 * Topic操作类
 * 
 */
public class TopicOperater
{

	public static String findTopic(Message message)
	{
		MessageHeaders heads = message.getHeaders();
		// Yields null when that header is missing.
		return heads.get(StreamMessageHeaders.TOPIC, String.class);
	}
}
