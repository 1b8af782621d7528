/*
 * Final package-private ClassLoader kept as one shared static instance.
 */
package cn.com.belrezo.ext.autoconfigure.plugin;

/**
 * 此类为告诉jvm null ClassLoader
 */
final class NullClassLoader extends ClassLoader {

    static NullClassLoader INSTANCE = new NullClassLoader();

}
