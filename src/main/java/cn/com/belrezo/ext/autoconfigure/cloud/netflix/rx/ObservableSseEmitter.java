package cn.com.belrezo.ext.autoconfigure.cloud.netflix.rx;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import rx.Observable;
import rx.Subscription;

/**
 * 把Observable的每个元素作为一个SSE事件发出，Observable结束时结束响应，出错时以错误结束。
 */
public class ObservableSseEmitter<T> extends SseEmitter {

    public ObservableSseEmitter(Observable<T> observable) {
        // A null timeout leaves SseEmitter on the server's default async timeout.
        this(null, observable);
    }

    public ObservableSseEmitter(MediaType mediaType, Observable<T> observable) {
        this(null, mediaType, observable);
    }

    public ObservableSseEmitter(long timeout, MediaType mediaType, Observable<T> observable) {
        this(Long.valueOf(timeout), mediaType, observable);
    }

    private ObservableSseEmitter(Long timeout, MediaType mediaType, Observable<T> observable) {
        super(timeout);
        // The subscription starts in the constructor, so values may be sent before the controller
        // returns. SseEmitter holds such early sends until the response is ready.
        Subscription subscription = observable.subscribe(value -> {
            try {
                send(value, mediaType);
            } catch (IOException e) {
                // The IOException is rethrown unchecked, so RxJava routes it to the onError
                // handler, completeWithError.
                throw new IllegalStateException(e);
            }
        }, this::completeWithError, this::complete);
        // 客户端断开或超时后不再消费
        onTimeout(subscription::unsubscribe);
        // Unsubscribing also runs after a normal or error completion, which stops any further
        // emission.
        onCompletion(subscription::unsubscribe);
    }
}
