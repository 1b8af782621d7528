package cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance;

/**
 * 拦截器在 beforeMethod 中通过此对象决定是否跳过原方法，并给出跳过时的返回值
 */
public class MethodInterceptResult {

    private boolean isContinue = true;

    private Object ret = null;

    /**
     * 跳过原方法，调用方得到 ret
     *
     * @param ret 原方法的替代返回值
     */
    public void defineReturnValue(Object ret) {
        this.isContinue = false;
        this.ret = ret;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public Object _ret() {
        return ret;
    }
}
