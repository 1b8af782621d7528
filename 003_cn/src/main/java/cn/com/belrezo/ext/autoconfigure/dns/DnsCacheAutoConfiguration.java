/*
 * Declares an empty configuration class with no beans, fields or methods.
 */
package cn.com.belrezo.ext.autoconfigure.dns;

public class DnsCacheAutoConfiguration {
}
