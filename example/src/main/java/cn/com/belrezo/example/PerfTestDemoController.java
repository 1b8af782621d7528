/*
 * Writes a note row and a Redis key, then reports which database answered, how many rows hold the
 * text, and the Redis value. The writes come before the reads, so each read includes this
 * request's writes.
 */
package cn.com.belrezo.example;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host request for perf-test traffic: writes a note row and a Redis key, then reads them back.
 * Which database and Redis index serve the request is up to the library.
 */
@RestController
public class PerfTestDemoController {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * The "dataSource" qualifier picks that bean when several DataSources exist. The JdbcTemplate
     * is built once here and reused for every request.
     */
    public PerfTestDemoController(@Qualifier("dataSource") DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @GetMapping("/demo/note")
    public Map<String, Object> note(@RequestParam("text") String text) {
        // The insert runs first, so the count includes this row: the first call with text "a" on
        // an empty table gives notes=1.
        jdbcTemplate.update("insert into note(text) values (?)", text);
        // Every request overwrites the single key note:last, so under concurrent calls the value
        // read back may be another request's text.
        stringRedisTemplate.opsForValue().set("note:last", text);
        Map<String, Object> result = new LinkedHashMap<>();
        // database() is the MySQL/MariaDB function for the current schema name.
        result.put("database", jdbcTemplate.queryForObject("select database()", String.class));
        result.put("notes", jdbcTemplate.queryForObject("select count(*) from note where text = ?", Integer.class, text));
        result.put("redis", stringRedisTemplate.opsForValue().get("note:last"));
        return result;
    }
}
