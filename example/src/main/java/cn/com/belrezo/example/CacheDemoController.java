package cn.com.belrezo.example;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host request on a Caffeine cache: puts the value when one is given, then reads the key back.
 * Which cache serves a perf-test request is up to the library.
 */
@RestController
public class CacheDemoController {

    /**
     * Bounded at 100 entries; beyond that Caffeine evicts, so an older key can read back as
     * "null".
     */
    private final Cache<String, String> cache = Caffeine.newBuilder().maximumSize(100).build();

    @GetMapping("/demo/cache")
    public String cache(@RequestParam("key") String key, @RequestParam(value = "value", required = false) String value) {
        if (value != null) {
            cache.put(key, value);
        }
        // A missing entry becomes the text "null", not an empty body.
        return String.valueOf(cache.getIfPresent(key));
    }
}
