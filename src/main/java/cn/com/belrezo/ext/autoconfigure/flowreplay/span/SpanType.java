/*
 * Kinds of recorded span; only SPRING_MVC and REMOTE_SERVICE can start a replay.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

/**
 * 录制span的类型
 */
public enum SpanType {
    SPRING_MVC,
    REMOTE_SERVICE,
    FEIGN_CLIENT,
    HTTP_CLIENT,
    MYBATIS,
    REDIS,
    ROCKETMQ,
    CUSTOMIZE
}
