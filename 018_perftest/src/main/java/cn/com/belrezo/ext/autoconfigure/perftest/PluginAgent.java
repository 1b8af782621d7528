package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.perftest.jedis.JedisPoolInstrumentation;
import cn.com.belrezo.ext.autoconfigure.plugin.exception.IllegalPluginDefineException;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.ClassEnhancePluginDefine;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;

/**
 * Agent that {@link AttachAgentListener} loads into the running JVM: installs the perf-test
 * plug-in definitions, so the classes they name are rewritten when they load.
 */
public class PluginAgent {

    private static final ClassEnhancePluginDefine[] PLUGIN_DEFINES = {new JedisPoolInstrumentation()};

    public static void agentmain(String args, Instrumentation instrumentation) {
        AgentBuilder agentBuilder = new AgentBuilder.Default();
        for (ClassEnhancePluginDefine define : PLUGIN_DEFINES) {
            agentBuilder = agentBuilder.type(define.typeMatcher())
                    .transform((builder, typeDescription, classLoader, module) -> {
                        try {
                            return define.define(typeDescription, builder, classLoader);
                        } catch (IllegalPluginDefineException e) {
                            throw new IllegalStateException(e);
                        }
                    });
        }
        agentBuilder.installOn(instrumentation);
    }
}
