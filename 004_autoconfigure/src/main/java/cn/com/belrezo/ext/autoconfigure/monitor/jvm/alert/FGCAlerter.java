/*
 * Full-GC alert rule for the JVM monitor, built by overriding the hooks of its GcAlerter base. The
 * thresholds come from the fgcRule map in the monitor properties. The measured value is how many
 * full GCs happened between two jstat samples. An alert goes through JvmAlertComponent with both
 * counts given as times.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm.alert;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.TalrevexJvmMonitorProperties;
import cn.com.belrezo.ext.autoconfigure.monitor.jvm.JstatPoint;
import cn.com.belrezo.ext.autoconfigure.monitor.jvm.JvmAlertComponent;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.tuple.Pair;

public class FGCAlerter extends GcAlerter {

    @Resource
    private TalrevexJvmMonitorProperties talrevexJvmMonitorProperties;

    @Resource
    private JvmAlertComponent jvmAlertComponent;

    @Override
    public Map<Integer, Integer> getRule() {
        return talrevexJvmMonitorProperties.getFgcRule();
    }

    @Override
    public int compute(Pair<JstatPoint, JstatPoint> pointPair) {
        final JstatPoint left = pointPair.getLeft();
        final JstatPoint right = pointPair.getRight();

        // Assumes right is the later sample, so with left fgc 10 and right fgc 13 the result is 3.
        return right.getFgc() - left.getFgc();
    }

    @Override
    public void alert(int ruleMinutes, int ruleValue, int currentValue) {
        // The threshold and the current count each get the suffix 次 (times), and the message says
        // FGC is too frequent.
        jvmAlertComponent.doAlert(ruleMinutes, ruleValue + "次", currentValue + "次", "FGC过于频繁");

    }
}
