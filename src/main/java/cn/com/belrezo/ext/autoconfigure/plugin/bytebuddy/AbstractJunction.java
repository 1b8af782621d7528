/*
 * Base for custom Byte Buddy matchers: subclasses implement only matches, while and and or wrap
 * this matcher and the other one in Byte Buddy's Conjunction and Disjunction, so chained calls
 * build a combined matcher.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.bytebuddy;

import net.bytebuddy.matcher.ElementMatcher;

public abstract class AbstractJunction<V> implements ElementMatcher.Junction<V> {

    @Override
    public <U extends V> ElementMatcher.Junction<U> and(ElementMatcher<? super U> other) {
        return new ElementMatcher.Junction.Conjunction(this, other);
    }

    @Override
    public <U extends V> ElementMatcher.Junction<U> or(ElementMatcher<? super U> other) {
        return new ElementMatcher.Junction.Disjunction(this, other);
    }
}
