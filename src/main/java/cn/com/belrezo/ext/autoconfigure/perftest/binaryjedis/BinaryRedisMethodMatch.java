/*
 * Supplies a Byte Buddy matcher for methods that override anything declared in four Jedis binary
 * command interfaces, plus any method named flushDB. The single enum constant gives callers one
 * shared accessor.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.binaryjedis;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import redis.clients.jedis.commands.AdvancedBinaryJedisCommands;
import redis.clients.jedis.commands.BinaryJedisCommands;
import redis.clients.jedis.commands.BinaryScriptingCommands;
import redis.clients.jedis.commands.MultiKeyBinaryCommands;

import static net.bytebuddy.matcher.ElementMatchers.isOverriddenFrom;

public enum BinaryRedisMethodMatch {

    INSTANCE;

    /**
     * Builds a fresh matcher on every call. The nested or only regroups the same union, so one
     * matching clause is enough.
     */
    public ElementMatcher<MethodDescription> getJedisMethodMatcher() {
        return isOverriddenFrom(BinaryJedisCommands.class)
                .or(isOverriddenFrom(MultiKeyBinaryCommands.class).
                        or(isOverriddenFrom(BinaryScriptingCommands.class)))
                .or(isOverriddenFrom(AdvancedBinaryJedisCommands.class))
                .or(ElementMatchers.named("flushDB"))
                ;
    }


}
