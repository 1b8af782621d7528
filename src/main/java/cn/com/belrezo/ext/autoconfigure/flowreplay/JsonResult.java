/*
 * Response envelope for the record and replay control endpoints. It is built only through the two
 * factories and serialized by fastjson through its getters.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import com.alibaba.fastjson.JSON;

/**
 * 录制与回归控制接口的返回体
 */
public class JsonResult<T> {

    private boolean success;
    private String desc;
    private T data;

    /**
     * desc stays null. Fastjson skips null fields by default, so successResult("ok") carries only
     * success and data.
     */
    public static <T> JsonResult<T> successResult(T data) {
        JsonResult<T> result = new JsonResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * data stays null, so a failure carries success=false and desc.
     */
    public static <T> JsonResult<T> failedResult(String desc) {
        JsonResult<T> result = new JsonResult<>();
        result.success = false;
        result.desc = desc;
        return result;
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDesc() {
        return desc;
    }

    public T getData() {
        return data;
    }
}
