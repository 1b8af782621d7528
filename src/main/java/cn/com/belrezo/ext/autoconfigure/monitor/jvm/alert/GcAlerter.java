/*
 * Holds the shared check behind every GC alert. Subclasses supply a rule map from window minutes
 * to a threshold, a value computed from an older and the newest jstat point, and the alert action.
 * run evaluates every rule against the current queue and calls alert only when the value strictly
 * exceeds the threshold.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm.alert;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.JstatPoint;

import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Gc监控的监控器
 * 提供通用的告警判断、触发逻辑
 *
 */
public abstract class GcAlerter{

    public abstract Map<Integer, Integer> getRule();

    public abstract int compute(Pair<JstatPoint, JstatPoint> pointPair);

    public abstract void alert(int ruleMinutes, int ruleValue, int currentValue);

    public void run(LinkedList<JstatPoint> pointQueue) {
        Map<Integer, Integer> rule = getRule();
        for (Map.Entry<Integer, Integer> entry : rule.entrySet()) {
            int ruleMinutes = entry.getKey();
            Pair<JstatPoint, JstatPoint> pointPair = getPointPair(pointQueue, ruleMinutes);
            if (null == pointPair) {
                // Fewer than two points means no interval can be measured, so the rule is skipped.
                continue;
            }
            int currentValue = compute(pointPair);
            if (currentValue > entry.getValue()) {
                alert(ruleMinutes, entry.getValue(), currentValue);
            }
        }
    }

    private Pair<JstatPoint, JstatPoint> getPointPair(LinkedList<JstatPoint> pointQueue, int n) {
        if (pointQueue == null || pointQueue.size() < 2) {
            return null;
        }
        // Points are one minute apart, so stepping back n intervals from the last index spans
        // about n minutes. Example: 60 points and n = 10 give start 49, paired with index 59. With
        // fewer points, start is clamped to 0 and the window covers only the history available.
        int start = pointQueue.size() - (n + 1);
        if (start < 0) {
            start = 0;
        }
        return Pair.of(pointQueue.get(start), pointQueue.getLast());
    }
}
