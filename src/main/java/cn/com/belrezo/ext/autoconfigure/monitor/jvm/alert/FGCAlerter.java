/*
 * Alerts on frequent full GCs. For each configured window it takes the growth of the FGC count
 * between two queued jstat points and passes any breach to JvmAlertComponent with counts suffixed
 * by 次.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm.alert;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.TalrevexJvmMonitorProperties;
import cn.com.belrezo.ext.autoconfigure.monitor.jvm.JstatPoint;
import cn.com.belrezo.ext.autoconfigure.monitor.jvm.JvmAlertComponent;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.tuple.Pair;

/**
 * FGC频繁告警
 *
 */
public class FGCAlerter extends GcAlerter {

    @Resource
    private TalrevexJvmMonitorProperties talrevexJvmMonitorProperties;

    @Resource
    private JvmAlertComponent jvmAlertComponent;

    @Override
    public Map<Integer, Integer> getRule() {
        // Maps window length in minutes to the largest allowed number of full GCs in that window.
        return talrevexJvmMonitorProperties.getFgcRule();
    }

    @Override
    public int compute(Pair<JstatPoint, JstatPoint> pointPair) {
        JstatPoint left = pointPair.getLeft();
        JstatPoint right = pointPair.getRight();
        // Example: FGC is 3 at the older point and 8 at the newest, giving 5. Under a rule
        // allowing 4, the base class then calls alert.
        return right.getFgc() - left.getFgc();
    }

    @Override
    public void alert(int ruleMinutes, int ruleValue, int currentValue) {
        jvmAlertComponent.doGcAlert(ruleMinutes, ruleValue + "次", currentValue + "次", "FGC过于频繁");
    }
}
