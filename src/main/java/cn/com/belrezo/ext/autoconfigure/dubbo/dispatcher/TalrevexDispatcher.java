/*
 * Dubbo Dispatcher whose dispatch wraps the given channel handler and URL in a new
 * TalrevexChannelHandler; NAME holds the string "talrevexDispatcher".
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.dispatcher;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.remoting.ChannelHandler;
import org.apache.dubbo.remoting.Dispatcher;

public class TalrevexDispatcher implements Dispatcher {

    public static final String NAME = "talrevexDispatcher";

    public ChannelHandler dispatch(ChannelHandler handler, URL url) {
        return new TalrevexChannelHandler(handler, url);
    }
}
