/*
 * Immutable pairing of a binder name with the FactoryBean class that builds that binder.
 */
package cn.com.belrezo.ext.stream.binder;

public class BinderType {

    private final String name;

    /**
     * Held as a raw Class; nothing checks that it extends BinderFactoryBean, and the getter only
     * widens it to Class<?>.
     */
    private final Class binderFactoryBeanClass;

    public BinderType(String name, Class binderFactoryBeanClass) {
        this.name = name;
        this.binderFactoryBeanClass = binderFactoryBeanClass;
    }

    public String getName() {
        return name;
    }

    public Class<?> getBinderFactoryBeanClass() {
        return binderFactoryBeanClass;
    }
}
