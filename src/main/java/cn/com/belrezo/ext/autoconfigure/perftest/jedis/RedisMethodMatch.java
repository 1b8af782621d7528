/*
 * Supplies a Byte Buddy matcher for methods that override anything declared in four Jedis
 * string-key command interfaces, plus any method named flushDB. The single enum constant gives one
 * shared accessor.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.jedis;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import redis.clients.jedis.commands.AdvancedJedisCommands;
import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.commands.MultiKeyCommands;
import redis.clients.jedis.commands.ScriptingCommands;

import static net.bytebuddy.matcher.ElementMatchers.isOverriddenFrom;

public enum RedisMethodMatch {

    INSTANCE;

    /**
     * Builds a fresh matcher on each call. The nested or only regroups the union, so any one
     * clause matches.
     */
    public ElementMatcher<MethodDescription> getJedisMethodMatcher() {
        return isOverriddenFrom(JedisCommands.class)
                .or(isOverriddenFrom(MultiKeyCommands.class).
                        or(isOverriddenFrom(ScriptingCommands.class)))
                .or(isOverriddenFrom(AdvancedJedisCommands.class))
                .or(ElementMatchers.named("flushDB"))
                ;
    }


}
