/*
 * Compares recorded values with replayed values and collects each mismatch as a DiffItem, keyed by
 * parameter index and a column path. compareObject and compareArray feed innerCompareObject, which
 * skips mock placeholders and handles byte[] and byte[][] directly. Any other value goes through a
 * fastjson round trip and then into innerCompareJSONArray or innerCompareJSONObject, each of which
 * recurses back into innerCompareObject. Each level extends a DiffContext path, such as
 * _obj.user.name or _obj[]._length. Items go into one shared HashSet, so repeats at the same index
 * and path collapse, and CompareResult is equal when that set is empty.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayConstants;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.collections.CollectionUtils;

public class ParamComparator {

    /**
     * 列路径的表达式片段
     */
    private static final String EXPR_ROOT_OBJ = "_obj", EXPR_OBJ = "", EXPR_ROOT_ARRAY = "_obj[]", EXPR_ARRAY = "[]", EXPR_ARRAY_LENGTH = "_length", EXPR_ROOT_VALUE = "_value", EXPR_VALUE = "",
            EXPR_POINT = ".";

    /**
     * 比较(公有方法)
     */
    public static CompareResult compareObject(Object recordVal, Object replayVal) {
        // Starts at index 0 with no parent path, so a differing top-level scalar is reported as
        // _value and a differing object field as _obj.field.
        Set<DiffItem> diffItems = new HashSet<>();
        innerCompareObject(0, recordVal, replayVal, diffItems, null);
        return new CompareResult(diffItems);
    }

    /**
     * 比较(公有方法)
     */
    public static CompareResult compareArray(Object[] recordArray, Object[] replayArray) {
        final Set<DiffItem> diffItems = new HashSet<>();
        // Both null counts as equal; exactly one null gives a single item at index 0 with path
        // _obj[].
        if (recordArray == null || replayArray == null) {
            if (recordArray != null || replayArray != null) {
                DiffContext diffContext = DiffContext.buildArray(null, false);
                diffItems.add(new DiffItem(0, diffContext));
            }
        } else {
            // A length mismatch gives one item, _obj[]._length at index 0, and no element is
            // compared.
            if (recordArray.length != replayArray.length) {
                DiffContext diffContext = DiffContext.buildArray(null, true);
                diffItems.add(new DiffItem(0, diffContext));
            } else {
                // Each position uses its own index as paramIdx with no parent path, so a differing
                // field x in the second argument becomes (1, _obj.x).
                for (int i = 0; i < recordArray.length; i++) {
                    innerCompareObject(i, recordArray[i], replayArray[i], diffItems, null);
                }
            }
        }
        return new CompareResult(diffItems);
    }

    /**
     * 比较(核心方法)
     */
    private static void innerCompareObject(int paramIdx, Object recordVal, Object replayVal, Set<DiffItem> diffItems, DiffContext parentContext) {
        // Both null match; exactly one null is a value difference at the parent path, or _value at
        // the top.
        if (recordVal == null && replayVal == null) {
            return;
        }
        if (recordVal == null || replayVal == null) {
            diffItems.add(new DiffItem(paramIdx, DiffContext.buildValue(parentContext)));
            return;
        }

        // mock后的
        if (replayVal instanceof String && ((String) replayVal).contains("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%")) {
            // A replayed string that contains the placeholder anywhere counts as mocked and is
            // skipped, whatever was recorded; only the replay side is checked.
            return;
        }

        // byte[]: 回放值为mock占位时跳过
        if (recordVal instanceof byte[] && replayVal instanceof byte[]) {
            // A byte array is the placeholder only when it is exactly 32 bytes and decodes, in the
            // platform default charset, to the placeholder text.
            if (((byte[]) replayVal).length == 32 && "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%".equals(new String((byte[]) replayVal))) {
                return;
            }
            if (!Objects.deepEquals(recordVal, replayVal)) {
                diffItems.add(new DiffItem(paramIdx, DiffContext.buildValue(parentContext)));
            }
            return;
        }

        // byte[][]: 逐个比较, 回放值为mock占位的元素跳过
        if (recordVal instanceof byte[][] && replayVal instanceof byte[][]) {
            // Different outer lengths give one array-length item. Otherwise the first differing
            // element adds one array item and stops the scan, so this branch adds at most one
            // item.
            byte[][] recordValArray = ((byte[][]) recordVal), replayValArray = (byte[][]) replayVal;
            if (recordValArray.length != replayValArray.length) {
                diffItems.add(new DiffItem(paramIdx, DiffContext.buildArray(parentContext, true)));
            } else {
                for (int i = 0; i < replayValArray.length; i++) {
                    byte[] v = replayValArray[i];
                    if (v.length == 32 && "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%".equals(new String(v))) {
                        continue;
                    }
                    if (!Objects.deepEquals(recordValArray[i], v)) {
                        diffItems.add(new DiffItem(paramIdx, DiffContext.buildArray(parentContext, false)));
                        break;
                    }
                }
            }
            return;
        }

        // 通用,委托给fastjson
        String recordJson = JSON.toJSONString(recordVal);
        // Other values are serialized and parsed back, so both sides become JSONObject, JSONArray
        // or plain values, and types that serialize alike compare equal: a recorded Long 5 and a
        // replayed Integer 5 both become "5".
        String replayJson = JSON.toJSONString(replayVal);

        Object recordObj = JSON.parse(recordJson);
        Object replayObj = JSON.parse(replayJson);
        // Recursion needs both sides to be arrays, or both objects; an array against an object, or
        // a structure against a scalar, falls through to equals and becomes one value difference.
        if (recordObj instanceof JSONArray && replayObj instanceof JSONArray) {
            innerCompareJSONArray(paramIdx, (JSONArray) recordObj, (JSONArray) replayObj, diffItems, parentContext);
            return;
        }

        if (recordObj instanceof JSONObject && replayObj instanceof JSONObject) {
            innerCompareJSONObject(paramIdx, (JSONObject) recordObj, (JSONObject) replayObj, diffItems, parentContext);
            return;
        }

        if (!recordObj.equals(replayObj)) {
            diffItems.add(new DiffItem(paramIdx, DiffContext.buildValue(parentContext)));
        }
    }

    private static void innerCompareJSONArray(int paramIdx, JSONArray recordArray, JSONArray replayArray, Set<DiffItem> diffItems, DiffContext parentContext) {
        // For example, [1,2] against [1,2,3] at the top gives _obj[]._length, and no element is
        // visited.
        if (recordArray.size() != replayArray.size()) {
            diffItems.add(new DiffItem(paramIdx, DiffContext.buildArray(parentContext, true)));
            return;
        }
        // Reads the replayed element at the same position; the sizes are equal here, so get(i)
        // stays in range.
        Iterator<Object> iterator = recordArray.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Object recordValue = iterator.next();
            Object replayValue = replayArray.get(i);
            if (!"%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%".equals(replayValue)) {
                String recordValueStr = JSON.toJSONString(recordValue);
                // Elements that the util accepts as JSON recurse with an element path, so a nested
                // field becomes _obj[].id; other elements fall back to Objects.equals.
                if (FlowReplayUtils.isJSONValid(recordValueStr)) {
                    String replayValueStr = replayValue != null ? JSON.toJSONString(replayValue) : null;
                    innerCompareObject(paramIdx, JSON.parse(recordValueStr), JSON.parse(replayValueStr), diffItems, DiffContext.buildArray(parentContext, false));
                } else if (!Objects.equals(recordValue, replayValue)) {
                    diffItems.add(new DiffItem(paramIdx, DiffContext.buildArray(parentContext, false)));
                }
            }
            // Advances for skipped placeholder elements too, keeping record and replay aligned.
            i++;
        }
    }

    private static void innerCompareJSONObject(int paramIdx, JSONObject recordObj, JSONObject replayObj, Set<DiffItem> diffItems, DiffContext parentContext) {
        // Only keys of the recorded object are visited: a key missing from the replay is compared
        // against null, and keys found only in the replay are never reported.
        for (Map.Entry<String, Object> entry : recordObj.entrySet()) {
            // 跳过部分比较对象
            if (!FlowReplayConstants.COLUMN_NAME_WHITELIST.contains(entry.getKey())) {
                // Reached only for keys not in COLUMN_NAME_WHITELIST; the listed keys are never
                // compared.
                Object recordValue = entry.getValue();
                Object replayValue = replayObj.get(entry.getKey());
                String recordValueStr, replayValueStr;
                if ("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%".equals(replayValue)) {
                    // mock占位值
                    continue;
                }
                recordValueStr = recordValue != null ? JSON.toJSONString(recordValue) : null;
                replayValueStr = replayValue != null ? JSON.toJSONString(replayValue) : null;
                // Valid JSON recurses with the key appended, so parent _obj.user and key name give
                // _obj.user.name; any other value uses Objects.equals and reports at that same key
                // path.
                if (FlowReplayUtils.isJSONValid(recordValueStr)) {
                    innerCompareObject(paramIdx, JSON.parse(recordValueStr), JSON.parse(replayValueStr), diffItems, DiffContext.buildObject(parentContext, entry.getKey()));
                } else if (!Objects.equals(recordValue, replayValue)) {
                    diffItems.add(new DiffItem(paramIdx, DiffContext.buildObject(parentContext, entry.getKey())));
                }
            }
        }
    }

    /**
     * equal is set once in the constructor, from whether the set is null or empty; setDiffItems
     * does not update it, so callers that replace the items must call setEqual as well.
     */
    public static class CompareResult {
        private boolean equal;
        private Set<DiffItem> diffItems;

        public CompareResult(Set<DiffItem> diffItems) {
            this.equal = CollectionUtils.isEmpty(diffItems);
            this.diffItems = diffItems;
        }

        @Override
        public String toString() {
            return "{" +
                    "equal=" + equal +
                    ", diffItems=" + diffItems +
                    '}';
        }

        public boolean isEqual() {
            return equal;
        }

        public Set<DiffItem> getDiffItems() {
            return diffItems;
        }

        public void setEqual(boolean equal) {
            this.equal = equal;
        }

        public void setDiffItems(Set<DiffItem> diffItems) {
            this.diffItems = diffItems;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof CompareResult)) {
                return false;
            }
            CompareResult other = (CompareResult) o;
            if (!other.canEqual(this)) {
                return false;
            }
            if (this.isEqual() != other.isEqual()) {
                return false;
            }
            Object this$diffItems = this.getDiffItems();
            Object other$diffItems = other.getDiffItems();
            if (this$diffItems == null ? other$diffItems != null : !this$diffItems.equals(other$diffItems)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof CompareResult;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isEqual() ? 79 : 97);
            Object $diffItems = this.getDiffItems();
            result = result * PRIME + ($diffItems == null ? 43 : $diffItems.hashCode());
            return result;
        }

        public CompareResult() {
        }
    }

    /**
     * Keeps only the index and the path string; equality on both lets the set count repeats once,
     * so two differing scalar elements of a top-level array both give (0, _obj[]).
     */
    public static class DiffItem {
        private int paramIdx;
        private String columnPath;

        public DiffItem(int paramIdx, DiffContext diffContext) {
            this.paramIdx = paramIdx;
            this.columnPath = diffContext.getColumnPath();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DiffItem)) return false;
            DiffItem diffItem = (DiffItem) o;
            return paramIdx == diffItem.paramIdx && Objects.equals(columnPath, diffItem.columnPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(paramIdx, columnPath);
        }

        public int getParamIdx() {
            return paramIdx;
        }

        public String getColumnPath() {
            return columnPath;
        }

        public void setParamIdx(int paramIdx) {
            this.paramIdx = paramIdx;
        }

        public void setColumnPath(String columnPath) {
            this.columnPath = columnPath;
        }

        @Override
        public String toString() {
            return "ParamComparator.DiffItem(paramIdx=" + this.getParamIdx() + ", columnPath=" + this.getColumnPath() + ")";
        }
    }

    /**
     * 字段化路径
     */
    @ToString
    @EqualsAndHashCode
    public static class DiffContext {

        /**
         * 列路径
         */
        private String columnPath;

        /**
         * 值路径: 无父路径时为 _value, 否则沿用父路径
         */
        public static DiffContext buildValue(DiffContext parentContext) {
            // Adds nothing to a parent path, so a leaf mismatch is reported at the path of the
            // field or element that holds it; with no parent the path is _value.
            String currentPath = parentContext == null ? EXPR_ROOT_VALUE : EXPR_VALUE;
            DiffContext context = new DiffContext();
            context.columnPath = (parentContext != null ? parentContext.getColumnPath() : EXPR_OBJ) + currentPath;
            return context;
        }

        public static DiffContext buildObject(DiffContext parentObjectContext, String currentKey) {
            // Only a root object adds the _obj prefix, and nested objects just append .key:
            // buildObject(null, "a") gives _obj.a, and building "b" on that gives _obj.a.b.
            String currentPath = (parentObjectContext == null ? EXPR_ROOT_OBJ : EXPR_OBJ) + EXPR_POINT + currentKey;
            DiffContext context = new DiffContext();
            context.columnPath = (parentObjectContext != null ? parentObjectContext.getColumnPath() : EXPR_OBJ) + currentPath;
            return context;
        }

        public static DiffContext buildArray(DiffContext parentArrayContext, boolean isSizeDiff) {
            // Root arrays begin with _obj[] and nested ones append []; a size difference adds
            // ._length, as in _obj.items[]._length for a list field of a different size.
            String currentPath = (parentArrayContext == null ? EXPR_ROOT_ARRAY : EXPR_ARRAY) + (isSizeDiff ? (EXPR_POINT + EXPR_ARRAY_LENGTH) : EXPR_VALUE);
            DiffContext context = new DiffContext();
            context.columnPath = (parentArrayContext != null ? parentArrayContext.getColumnPath() : EXPR_OBJ) + currentPath;
            return context;
        }

        public String getColumnPath() {
            return columnPath;
        }

        public void setColumnPath(String columnPath) {
            this.columnPath = columnPath;
        }

    }
}
