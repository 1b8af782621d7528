/*
 * Points each customized RestTemplate at the shared HttpClient through a request factory whose
 * destroy() does nothing. Destroying one RestTemplate's factory therefore never closes the client
 * that every other user shares. The client is closed only by its own bean's destroy method when
 * the context shuts down.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import javax.annotation.Resource;

import org.apache.http.client.HttpClient;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 为RestTemplate的httpclient替换掉默认的destroy方法,让其不要调用httpclient.close()
 * 因为这样会把系统里所有的人都关闭掉
 *
 * @see HttpComponentsClientHttpRequestFactory#destroy()
 * @see org.apache.http.impl.client.InternalHttpClient#close()
 *
 */
public class TalrevexRestTemplateCustomizer implements RestTemplateCustomizer {

    @Resource
    private HttpClient httpClient;

    @Override
    public void customize(RestTemplate restTemplate) {
        // Every customized RestTemplate gets its own factory instance, but all of them share one
        // client and its connection pool.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(this.httpClient) {

            @Override
            public void destroy() throws Exception {
                //下面父实现的目的是调用httpClient.close(),而httpClient我们在内部是managed的，调用destroy实际上相当于
                //调用close(),我们这里不需要这个操作，所以干掉
            }
        });
    }
}
