package cn.com.belrezo.ext.autoconfigure.cloud.netflix.rx;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import rx.Observable;

/**
 * Static factories that turn an Observable into an SseEmitter returned from MVC handlers.
 */
public final class RxResponse {

    /**
     * Only static factories are offered, so instances are never created.
     */
    private RxResponse(){}

    /**
     * SSE返回Observable.
     * @param observable Observable
     * @param <T> T
     * @return SseEmitter
     */
    public static <T> SseEmitter sse(Observable<T> observable){
        return new ObservableSseEmitter<T>(observable);
    }

    /**
     * SSE返回Observable.
     * @param mediaType mediaType
     * @param observable Observable
     * @param <T> T
     * @return SseEmitter
     */
    public static <T> SseEmitter sse(MediaType mediaType ,Observable<T> observable){
        return new ObservableSseEmitter<T>(mediaType, observable);
    }

    /**
     * SSE返回Observable.
     * @param timeout timeout
     * @param mediaType mediaType
     * @param observable Observable
     * @param <T> T
     * @return SseEmitter
     */
    public static <T> SseEmitter sse(long timeout, MediaType mediaType, Observable<T> observable){
        // The timeout is handed straight to the emitter.
        return new ObservableSseEmitter<T>(timeout, mediaType, observable);
    }
}
