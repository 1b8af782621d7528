package cn.com.belrezo.ext.autoconfigure.dubbo.dispatcher;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.remoting.ChannelHandler;
import org.apache.dubbo.remoting.transport.dispatcher.all.AllChannelHandler;

/**
 * Channel handler installed by {@link TalrevexDispatcher}: connect, disconnect, receive and error
 * events of the wrapped handler run on the server's shared executor.
 */
public class TalrevexChannelHandler extends AllChannelHandler {

    /**
     * Adds no behaviour of its own. All event handling is inherited from AllChannelHandler.
     */
    public TalrevexChannelHandler(ChannelHandler handler, URL url) {
        super(handler, url);
    }
}
