/*
 * Extends TalrevexSpecifiedBeanPostProcessor with the same type parameter and declares no members
 * of its own.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.core;

import cn.com.belrezo.ext.autoconfigure.core.TalrevexSpecifiedBeanPostProcessor;

public interface DubboSpecifiedBeanPostProcessor<T> extends TalrevexSpecifiedBeanPostProcessor<T> {
}
