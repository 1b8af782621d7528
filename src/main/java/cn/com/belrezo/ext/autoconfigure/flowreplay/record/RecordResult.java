/*
 * Serializable result of one recording. Lombok generates its accessors, equals, hashCode and
 * toString.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record;

import java.io.Serializable;

import lombok.Data;

/**
 * 一次录制的结果: 用例集文件及其条数
 */
@Data
public class RecordResult implements Serializable {

    private static final long serialVersionUID = -2981403457130066812L;

    private Long usecaseSetId;
    /**
     * Reflects only the upload. When it is false, errorMsg holds the exception message.
     */
    private boolean success;
    private String errorMsg;
    /**
     * 上传后的用例集文件名, 回归时作为usecaseSetUrl
     */
    private String usecaseSetUrl;
    private int traceCount;
    private long fileSize;
    private Long startTime;
    private Long endTime;
}
