/*
 * Event carrying the ChannelKey of a binding that was just cached; Lombok @Data generates its
 * accessors, equals and hashCode.
 */
package cn.com.belrezo.ext.stream.binding;

import cn.com.belrezo.ext.stream.channel.ChannelKey;

import lombok.Data;

@Data
public class ChannelBindingEvent {

    private ChannelKey channelKey;

}
