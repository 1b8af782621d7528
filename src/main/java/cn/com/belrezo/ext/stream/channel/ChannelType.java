package cn.com.belrezo.ext.stream.channel;

/**
 * 通道类型
 */
public enum ChannelType {

    /**
     * 输入
     */
    INPUT,

    /**
     * 输出
     */
    OUTPUT
}
