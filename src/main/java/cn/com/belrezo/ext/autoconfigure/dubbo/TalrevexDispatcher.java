package cn.com.belrezo.ext.autoconfigure.dubbo;

import cn.com.belrezo.ext.autoconfigure.dubbo.dispatcher.TalrevexChannelHandler;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.remoting.ChannelHandler;
import org.apache.dubbo.remoting.Dispatcher;

/**
 * 使用DuibaChannelHandler包装handler的分发器
 */

public class TalrevexDispatcher implements Dispatcher {
    /**
     * Extension name used to select this dispatcher in the URL's dispatcher setting.
     */
    public static final String NAME = "talrevexDispatcher";

    @Override
    public ChannelHandler dispatch(ChannelHandler handler, URL url) {
        // Every dispatched handler is wrapped, so TalrevexChannelHandler sees all channel events for
        // URLs using this dispatcher.
        return new TalrevexChannelHandler(handler, url);
    }
}
