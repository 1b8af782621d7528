/*
 * Binds spring.cloud.stream.integration and holds the header names a message handler should not
 * propagate, with contentType alone as the default.
 */
package cn.com.belrezo.ext.stream.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.integration")
public class SpringIntegrationProperties {

    private String[] messageHandlerNotPropagatedHeaders = new String[]{"contentType"};

    public String[] getMessageHandlerNotPropagatedHeaders() {
        return messageHandlerNotPropagatedHeaders;
    }

    /**
     * The array is stored as given, without copying.
     */
    public void setMessageHandlerNotPropagatedHeaders(String[] messageHandlerNotPropagatedHeaders) {
        this.messageHandlerNotPropagatedHeaders = messageHandlerNotPropagatedHeaders;
    }

}
