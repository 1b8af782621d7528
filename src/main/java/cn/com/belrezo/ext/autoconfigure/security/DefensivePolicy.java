/*
 * Contract for a request check that SecurityFilter selects by the media types it returns;
 * MediaType.ALL applies the check to every request. doDefensive rejects a request by throwing
 * TalrevexSecurityException, and the preprocessor defaults return their argument unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;

public interface DefensivePolicy {

    Set<MediaType> getMediaTypes();

    default HttpServletRequest preprocessorRequest(HttpServletRequest request){
        return request;
    }

    default HttpServletResponse preprocessorResponse(HttpServletResponse response){
        return response;
    }


    void doDefensive(HttpServletRequest request, HttpServletResponse response) throws TalrevexSecurityException;

}
