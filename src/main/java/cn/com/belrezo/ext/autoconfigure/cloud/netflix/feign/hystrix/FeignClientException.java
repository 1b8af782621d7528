package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

/**
 * feign调用得到非2xx响应时的异常，带有响应的http状态码
 */
public class FeignClientException extends RuntimeException {

    /**
     * HTTP status of the failed response, for example 500.
     */
    private final int status;

    public FeignClientException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
