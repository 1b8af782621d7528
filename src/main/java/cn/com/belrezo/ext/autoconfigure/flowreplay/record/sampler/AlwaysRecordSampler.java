/*
 * Sampler that accepts everything: isSampled always returns true.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler;

// 全采
public class AlwaysRecordSampler implements RecordSampler {

    @Override
    public boolean isSampled() {
        return true;
    }

}
