package cn.com.talrevex.wolf.spring.selfaware;

/**
 * 需要拿到自身（可能是被代理后的）bean的类实现此接口，由 {@link SelfAwareBeanPostProcessor} 在bean初始化完成后注入
 */
public interface SelfAware<T> {

    /**
     * Receives the bean object that SelfAwareBeanPostProcessor is handed after initialisation.
     */
    void setSelf(T self);
}
