/*
 * Holds a mutable list of Spring ChannelInterceptor instances that callers add to one at a time
 * and read back as a whole.
 */
package cn.com.belrezo.ext.stream.channel;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.messaging.support.ChannelInterceptor;

/**
 * ChannelInterceptor盒子
 */
public class ChannelInterceptorBox {

    /**
     * 通道拦截器
     */
    private List<ChannelInterceptor> channelInterceptors = Lists.newArrayList();

    /**
     * 获取 channelInterceptors
     *
     * @return List<ChannelInterceptor> channelInterceptors
     */
    public List<ChannelInterceptor> getChannelInterceptors() {
        // Returns the backing list itself rather than a copy, so changes made through it are seen
        // by later readers and by addChannelInterceptor.
        return channelInterceptors;
    }

    /**
     * 增加 channelInterceptor
     *
     * @param channelInterceptor 频道拦截器
     */
    public void addChannelInterceptor(ChannelInterceptor channelInterceptor) {
        // Appends in call order, with no check for duplicates or null.
        channelInterceptors.add(channelInterceptor);
    }

}
