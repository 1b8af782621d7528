/*
 * Supplies one shared Byte Buddy matcher that picks out the Jedis binary command methods to
 * instrument.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.binaryjedis.jedis;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import redis.clients.jedis.commands.AdvancedBinaryJedisCommands;
import redis.clients.jedis.commands.BinaryJedisCommands;
import redis.clients.jedis.commands.BinaryScriptingCommands;
import redis.clients.jedis.commands.MultiKeyBinaryCommands;

public enum BinaryRedisMethodMatch {
    INSTANCE;

    public ElementMatcher<MethodDescription> getJedisMethodMatcher() {
        // Matches a method that overrides one from any of the four binary command interfaces, or
        // any method named flushDB whatever type declares it; the nested or matches the same
        // methods as a flat chain would.
        return ElementMatchers.isOverriddenFrom(BinaryJedisCommands.class)
                .or(ElementMatchers.isOverriddenFrom(MultiKeyBinaryCommands.class)
                        .or(ElementMatchers.isOverriddenFrom(BinaryScriptingCommands.class)))
                .or(ElementMatchers.isOverriddenFrom(AdvancedBinaryJedisCommands.class))
                .or(ElementMatchers.named("flushDB"));
    }

}
