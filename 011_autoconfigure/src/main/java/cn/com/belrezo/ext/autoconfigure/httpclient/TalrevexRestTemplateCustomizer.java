/*
 * Points each RestTemplate at a request factory backed by the injected Apache HttpClient bean.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import javax.annotation.Resource;

import org.apache.http.client.HttpClient;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class TalrevexRestTemplateCustomizer implements RestTemplateCustomizer {

    @Resource
    private HttpClient apacheHttpClient;

    @Override
    public void customize(RestTemplate restTemplate) {
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(
                apacheHttpClient) {
            // The empty override keeps the factory's destroy from closing the injected HttpClient,
            // which stays shared.
            @Override
            public void destroy() throws Exception {
                //忽略
            }
        });
    }

}
