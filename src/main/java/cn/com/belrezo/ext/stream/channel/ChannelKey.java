package cn.com.belrezo.ext.stream.channel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通道键: 绑定名称加通道类型, 同一绑定的输入与输出各为一个键
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChannelKey {

    /**
     * 绑定名称
     */
    private String bindingName;

    /**
     * 通道类型
     */
    private ChannelType channelType;
}
