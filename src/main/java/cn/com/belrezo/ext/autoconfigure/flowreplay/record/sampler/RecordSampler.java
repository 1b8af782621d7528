/*
 * Single-method contract reporting whether something is sampled; each implementation chooses its
 * own policy.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler;

public interface RecordSampler {

    boolean isSampled();

}
