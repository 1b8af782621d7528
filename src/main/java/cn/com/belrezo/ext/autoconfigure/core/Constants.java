/*
 * Shared string keys: two header-style names and one request-attribute name; the private
 * constructor prevents instances.
 */
package cn.com.belrezo.ext.autoconfigure.core;

public class Constants {

    public static final String X_RPC_CLIENT = "X-Rpc-Client";
    public static final String X_RPC_SERVER = "X-Rpc-Server";
    public static final String HTTP_REQUEST_ATTRIBUTE_RPC_ARGS = "Http-Req-Attr-Rpc-Args";

    private Constants() {
    }
}
