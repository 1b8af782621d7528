/*
 * Spring Integration reply-producing handler that invokes one resolved listener method with each
 * incoming message and returns the method's result as the reply.
 */
package cn.com.belrezo.ext.stream.binding;

import org.springframework.integration.handler.AbstractReplyProducingMessageHandler;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.handler.invocation.InvocableHandlerMethod;

public class StreamListenerMessageHandler extends AbstractReplyProducingMessageHandler {


    private final InvocableHandlerMethod invocableHandlerMethod;


    /**
     * When true, the request's headers are copied onto the reply, except those named in
     * notPropagatedHeaders.
     */
    private final boolean copyHeaders;


    /**
     * Package-private, so it can only be built from within the binding package.
     */
    StreamListenerMessageHandler(InvocableHandlerMethod invocableHandlerMethod, boolean copyHeaders, String[] notPropagatedHeaders) {
        this.invocableHandlerMethod = invocableHandlerMethod;
        this.copyHeaders = copyHeaders;
        setNotPropagatedHeaders(notPropagatedHeaders);
    }

    @Override
    protected boolean shouldCopyRequestHeaders() {
        return this.copyHeaders;
    }

    /**
     * A void method makes invoke return null, and the base handler sends no reply for null unless
     * a reply is required.
     */
    public boolean isVoid() {
        return this.invocableHandlerMethod.isVoid();
    }

    @Override
    protected Object handleRequestMessage(Message<?> requestMessage) {
        try {
            return this.invocableHandlerMethod.invoke(requestMessage);
        } catch (Exception ex) {
            // A MessagingException passes through unchanged; any other exception is wrapped
            // together with the request message and the method's short description.
            if (ex instanceof MessagingException) {
                throw (MessagingException) ex;
            }
            throw new MessagingException(requestMessage, "Exception thrown while invoking " + this.invocableHandlerMethod.getShortLogMessage(), ex);
        }
    }

}
