/*
 * Getter and setter for one untyped value attached to an enhanced object.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

public interface EnhancedInstance {

    Object getSkyWalkingDynamicField();

    void setSkyWalkingDynamicField(Object value);
}
