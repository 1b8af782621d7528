/*
 * Base Spring FactoryBean for binder implementations. Subclasses supply getObject and
 * getObjectType, and this class keeps only a settable binder name.
 */
package cn.com.belrezo.ext.stream.binder;

import org.springframework.beans.factory.FactoryBean;

public abstract class BinderFactoryBean<T extends Binder> implements FactoryBean<T> {

    private String binderName;

    public String getBinderName() {
        return binderName;
    }

    public void setBinderName(String binderName) {
        this.binderName = binderName;
    }
}
