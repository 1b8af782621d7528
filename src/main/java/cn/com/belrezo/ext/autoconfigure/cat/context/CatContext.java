/*
 * A plain map behind Cat.Context: addProperty stores a key, a repeated key overwrites the earlier
 * value, and getProperty returns null for a key that was never added.
 */
package cn.com.belrezo.ext.autoconfigure.cat.context;

import com.dianping.cat.Cat;

import java.util.HashMap;
import java.util.Map;

/**
 * 在调用方与被调用方之间传递 cat 消息 id（_catRootMessageId 等）的上下文
 */
public class CatContext implements Cat.Context {

    private final Map<String, String> properties = new HashMap<>();

    @Override
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }
}
