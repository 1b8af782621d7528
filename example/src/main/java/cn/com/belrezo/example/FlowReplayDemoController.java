/*
 * Serves two pages. One forwards text to RemoteNoteServiceImpl and returns its map unchanged. The
 * other checks two Redis keys for a name and reports whether each exists. The second key ends in
 * the current time in milliseconds, so it differs from one call to the next unless both fall in
 * the same millisecond.
 */
package cn.com.belrezo.example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host requests for flow record and replay: two Redis reads, the second keyed by the clock; a call of
 * RemoteNoteServiceImpl.
 */
@RestController
public class FlowReplayDemoController {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private RemoteNoteServiceImpl remoteNoteServiceImpl;

    @GetMapping("/demo/flowreplay/note")
    public Map<String, Object> note(@RequestParam("text") String text) {
        return remoteNoteServiceImpl.note(text);
    }

    @GetMapping("/demo/flowreplay")
    public Map<String, Object> flowReplay(@RequestParam("name") String name) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", name);
        // Fixed key per name: name=bob always checks demo:bob.
        result.put("known", stringRedisTemplate.hasKey("demo:" + name));
        // name=bob checks "demo:bob:" followed by the current millisecond count, so each call asks
        // for a fresh key.
        result.put("stamped", stringRedisTemplate.hasKey("demo:" + name + ":" + System.currentTimeMillis()));
        return result;
    }
}
