/*
 * Class match that exposes both a raw Byte Buddy junction through buildJunction and a direct
 * isMatch test on a single type description.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.match;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

public interface IndirectMatch extends ClassMatch {

    ElementMatcher.Junction buildJunction();

    /**
     * Check the matching result.
     *
     * @param typeDescription 类描述
     */
    boolean isMatch(TypeDescription typeDescription);
}
