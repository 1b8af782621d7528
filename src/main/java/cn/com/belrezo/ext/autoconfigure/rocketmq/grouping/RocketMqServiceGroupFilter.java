/*
 * Handles HTTP requests on a fixed dispatch path. It reads the whole request body, deserializes it
 * into a RocketMqRunInOtherNodeTask, runs that task with this node's application context, and
 * writes the serialized result back as the response body. support picks requests by exact path,
 * and doHandler casts the body without checking its type.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import cn.com.talrevex.boot.utils.RequestUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.TalrevexFeignProperties;
import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupHandler;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;

public class RocketMqServiceGroupFilter implements ServiceGroupHandler {
    public static final String ROCKETMQ_MSG_DISPATCH_PATH = "/bootext/serviceGroup/rocketmqMsgDispatch";

    /**
     * Handed to each deserialized task before it runs.
     */
    @Resource
    private ApplicationContext applicationContext;

    @Override
    public boolean support(final HttpServletRequest request, final HttpServletResponse response) {
        final String uri = RequestUtils.getRequestPath(request);
        // Exact string match, so a trailing slash or an extra segment means the request is not
        // handled here.
        return ROCKETMQ_MSG_DISPATCH_PATH.equals(uri);
    }

    @Override
    public void doHandler(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final byte[] bs = IOUtils.toByteArray(request.getInputStream());
            final RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask task = (RocketMqMessageListenerPostProcessor4Group.RocketMqRunInOtherNodeTask) TalrevexFeignProperties.TalrevexFeignSerialization.HESSIAN2.deserialize(bs);
            // Set before call() so that the task has this node's context when it runs.
            task.setApplicationContext(applicationContext);
            final Object obj = task.call();
            // Uses the same HESSIAN2 format that was used to read the request.
            final byte[] returnBs = TalrevexFeignProperties.TalrevexFeignSerialization.HESSIAN2.serialize(obj);
            IOUtils.write(returnBs, response.getOutputStream());
        } catch (final IOException e) {
            // Rethrown unchecked, since doHandler declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
