/*
 * Static helpers for traffic recording and replay. They check whether the JVM is the replay
 * environment and whether text is a JSON object or array. They also match a report id against the
 * current replay context and turn parameter comparison diffs into step diff columns. The rest
 * match recorded method signatures, which are stored as class-name strings, against reflected
 * methods.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ParamComparator;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 引流回归工具
 */
public final class FlowReplayUtils {

    /**
     * 回归专用环境的JVM系统属性: -Dtalrevex.flowreplay.env=replay
     */
    public static final String FLOW_REPLAY_ENV_PROPERTY = "talrevex.flowreplay.env";

    private FlowReplayUtils() {
    }

    /**
     * The system property is read on every call. Any value other than exactly "replay", including
     * unset, gives false.
     */
    public static boolean isReplayEnv() {
        return "replay".equals(System.getProperty(FLOW_REPLAY_ENV_PROPERTY));
    }

    /**
     * 是否为JSON对象或JSON数组
     */
    public static boolean isJSONValid(String text) {
        // Null, empty and whitespace-only text returns false before parsing.
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            // Text such as "1" parses to a scalar and is treated as not valid. Parse errors come
            // out as RuntimeException and also give false.
            Object obj = JSON.parse(text);
            return obj instanceof JSONObject || obj instanceof JSONArray;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isReportIdValid(Long reportId) {
        ReplayContext context = ReplayContextHolder.getReplayContext();
        // The && order means context.getReportId() is reached only when reportId is non-null and
        // isReplaying() is true.
        return reportId != null && ReplayContextHolder.isReplaying() && reportId.equals(context.getReportId());
    }

    public static Set<StepDiffColumn> compareObject(String traceId, Integer spanIdx, Object recordValue, Object replayValue) {
        return toStepDiffColumns(traceId, spanIdx, ParamComparator.compareObject(recordValue, replayValue));
    }

    public static Set<StepDiffColumn> compareArray(String traceId, Integer spanIdx, Object[] recordValues, Object[] replayValues) {
        return toStepDiffColumns(traceId, spanIdx, ParamComparator.compareArray(recordValues, replayValues));
    }

    private static Set<StepDiffColumn> toStepDiffColumns(String traceId, Integer spanIdx, ParamComparator.CompareResult result) {
        Set<StepDiffColumn> columns = new HashSet<>();
        for (ParamComparator.DiffItem item : result.getDiffItems()) {
            // A null spanIdx becomes 0. For example, a diff with paramIdx 1 and path "a.b" under
            // spanIdx null becomes StepDiffColumn(traceId, 0, 1, "a.b").
            columns.add(new StepDiffColumn(traceId, spanIdx != null ? spanIdx : 0, item.getParamIdx(), item.getColumnPath()));
        }
        return columns;
    }

    /**
     * 接口名: 类全名.方法名
     */
    public static String parseApiNameByMethod(Method method) {
        // For example, String.length() gives "java.lang.String.length". Overloads share the same
        // name.
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Compares only the method name, so overloads match each other. A null methodName never
     * matches.
     */
    public static boolean isMethodEqual(String methodName, Method method) {
        return Objects.equals(methodName, method.getName());
    }

    public static boolean isArgumentsTypesEqual(String[] recordTypes, Class<?>[] types) {
        // Null recorded types count as empty, so they match a no-argument method. types itself
        // must be non-null.
        String[] recordNames = recordTypes != null ? recordTypes : new String[0];
        if (recordNames.length != types.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Compares using Class.getName form, so recorded strings must use it too, e.g. "int"
            // or "[Ljava.lang.String;".
            if (!types[i].getName().equals(recordNames[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReturnTypeEqual(String recordReturnType, Class<?> returnType) {
        // A null returnType compares as null, so a null recorded type matches it.
        return Objects.equals(recordReturnType, returnType != null ? returnType.getName() : null);
    }

    public static boolean isTypeFullPathEqual(String recordTypeFullPath, String typeFullPath) {
        return Objects.equals(recordTypeFullPath, typeFullPath);
    }

    public static String stringArrayToString(String[] array) {
        return Arrays.toString(array);
    }

    public static String classArrayToString(Class<?>[] array) {
        // Returns the same "null" text that Arrays.toString gives for a null array, so both array
        // formatters render null alike.
        if (array == null) {
            return "null";
        }
        String[] names = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            names[i] = array[i].getName();
        }
        return Arrays.toString(names);
    }
}
