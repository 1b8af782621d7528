package cn.com.belrezo.ext.autoconfigure.core;

/**
 * Subtype of TalrevexSpecifiedBeanPostProcessor that declares no methods of its own.
 */
public interface AsyncSpecifiedBeanPostProcessor<T> extends TalrevexSpecifiedBeanPostProcessor<T> {

}
