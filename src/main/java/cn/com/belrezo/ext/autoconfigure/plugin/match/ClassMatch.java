/*
 * Empty marker interface shared by class-matching strategies such as IndirectMatch.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.match;

public interface ClassMatch {
}
