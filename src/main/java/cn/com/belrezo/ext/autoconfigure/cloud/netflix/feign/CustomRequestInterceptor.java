/*
 * Intercepts each outgoing Feign request just before it is sent and decorates it from the current
 * RpcContext. It may first replace the body with the invocation arguments in a non-JSON
 * serialization. It then sets X-Rpc to true and copies the three _cat message ids and the source
 * and target service ids into headers. A null context value adds no header, so a request made with
 * an empty context carries only X-Rpc.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign;

import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collection;

/**
 * feign请求最终被发送时被拦截
 */
public class CustomRequestInterceptor implements RequestInterceptor {

  /**
   * 用于标记是不是rpc调用
   */
  public static final String X_RPC = "X-Rpc";

  /**
   * 标记序列化方式，方便接收方做不同处理
   */
  public static final String X_SERIAL = "X-SERIAL";

  /**
   * Supplies the serialization that appendArgs uses to encode the body.
   */
  private TalrevexFeignProperties talrevexFeignProperties;

  public CustomRequestInterceptor(TalrevexFeignProperties talrevexFeignProperties) {
    this.talrevexFeignProperties = talrevexFeignProperties;
  }


  @Override
  public void apply(RequestTemplate template) {
    appendArgs(template);
    template.header(X_RPC, "true");
    String catRootId = RpcContext.getContext().getAttachment("_catRootMessageId");
    String catChildId = RpcContext.getContext().getAttachment("_catChildMessageId");
    String catParentId = RpcContext.getContext().getAttachment("_catParentMessageId");
    String rpcClient = RpcContext.getContext().getSourceServiceId();
    String rpcServer = RpcContext.getContext().getTargetServiceId();

    if (catRootId != null) {
      template.header("_catRootMessageId", catRootId);
    }
    if (catChildId != null) {
      template.header("_catChildMessageId", catChildId);
    }
    if (catParentId != null) {
      template.header("_catParentMessageId", catParentId);
    }

    if (rpcClient != null) {
      template.header("X-Rpc-Client", rpcClient);
    }
    if (rpcServer != null) {
      template.header("X-Rpc-Server", rpcServer);
    }
  }

  private void appendArgs(RequestTemplate template) {
    Collection<String> coll = template.headers().get(X_SERIAL);
    // Proceeds only when X-SERIAL holds exactly one value; a missing header or one with two values
    // leaves the body as Feign built it.
    if (coll != null && coll.size() == 1) {
      // 非JSON序列化情况下 才需要在body里append
      if (TalrevexFeignProperties.TalrevexFeignSerialization.typeOf(coll.iterator().next()) != TalrevexFeignProperties.TalrevexFeignSerialization.JSON) {
        Object[] args = RpcContext.getContext().getInvokeArgs();
        // The configured serialization must also be non-JSON, and it, not the header value,
        // encodes the arguments.
        if (talrevexFeignProperties.getSerializationEnum() != TalrevexFeignProperties.TalrevexFeignSerialization.JSON) {
          byte[] bs = talrevexFeignProperties.getSerializationEnum().serialize(args);
          // A null result keeps the existing body.
          if (bs != null) {
            template.body(bs, null);
          }
        }
      }
    }
  }
}
