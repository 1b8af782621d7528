/*
 * Feign interceptor that marks every outgoing call as RPC with X-Rpc: true and copies the CAT
 * trace ids and the X-Rpc-Client value from the current RpcContext attachments into headers.
 * Before that, when the request already carries one X-SERIAL value naming a non-JSON format and
 * the configured format is also non-JSON, it replaces the request body with the current invocation
 * arguments serialized in the configured format.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign;

import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collection;

public class CustomRequestInterceptor implements RequestInterceptor {

    public static final String X_RPC = "X-Rpc";
    public static final String X_SERIAL = "X-SERIAL";
    
    private TalrevexFeignProperties talrevexFeignProperties;   
	    
    public CustomRequestInterceptor(TalrevexFeignProperties talrevexFeignProperties) {
    	this.talrevexFeignProperties = talrevexFeignProperties;
	}
	
	@Override
    public void apply(final RequestTemplate template) {
		
		// Runs first, so the body swap depends only on headers that were on the template before
		// this interceptor.
		appendArgs(template);
		
        template.header(X_RPC, new String[]{"true"});
        
        String catRootId = RpcContext.getContext().getAttachment("_catRootMessageId");
        String catChildId = RpcContext.getContext().getAttachment("_catChildMessageId");
        String catParentId = RpcContext.getContext().getAttachment("_catParentMessageId");
        String rpcClient = RpcContext.getContext().getAttachment("X-Rpc-Client");

        // Each attachment is copied only when present, so missing values add no header at all.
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
    }	
    
	private void appendArgs(final RequestTemplate template) {
		// Exactly one X-SERIAL value is required; no header or several values leave the body
		// untouched.
		final Collection<String> coll = template.headers().get(X_SERIAL);
		if(coll != null && coll.size() == 1 && TalrevexFeignProperties.TalrevexFeignSerialization.typeOf(coll.iterator().next()) != TalrevexFeignProperties.TalrevexFeignSerialization.JSON) {	
			final Object[] args = RpcContext.getContext().getInvokeArgs();
			if(talrevexFeignProperties.getSerializationEnum() != TalrevexFeignProperties.TalrevexFeignSerialization.JSON) {
				// The arguments are encoded with the configured serialization, not the one named
				// in the header, and a null result keeps the existing body.
				final byte[] bs = talrevexFeignProperties.getSerializationEnum().serialize(args);
				if(bs != null) {  //NOSONAR
					template.body(bs, null);
				}
			}
		}
	}
	
}
