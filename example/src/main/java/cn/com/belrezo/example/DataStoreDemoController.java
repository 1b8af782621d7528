/*
 * Runs one write followed by a read, or by a report of where the write landed, against each
 * injected data-store client. The results go into an ordered map, so the JSON answer lists keys in
 * the order they were put. Redis is reached twice: through the RedisClient's pooled Jedis and
 * through a template built on the Jedis connection factory. Elasticsearch is reached through Jest
 * and through Spring Data's operations, and HBase through a raw Connection and through the
 * HbaseTemplate. The handlers share only the injected clients, and none needs another to have run
 * first.
 */
package cn.com.belrezo.example;

import cn.com.talrevex.wolf.redis.RedisClient;

import io.searchbox.client.JestClient;
import io.searchbox.core.Get;
import io.searchbox.core.Index;
import io.searchbox.core.Search;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.bson.Document;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import redis.clients.jedis.Jedis;

/**
 * Host requests, one per data-store client: each writes what it is given and reads it back or names
 * the database it went to. Which Redis database or MongoDB database serves a perf-test request is up
 * to the library.
 */
@RestController
public class DataStoreDemoController {

    @Autowired
    private RedisClient redisClient;

    @Autowired
    private JedisConnectionFactory exampleJedisConnectionFactory;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private JestClient jestClient;

    @Autowired
    private ElasticsearchOperations elasticsearchOperations;

    /**
     * This connection is optional and chosen by the "logs" qualifier. When no such bean exists,
     * the field stays null and the hbase handler reports "off" instead of using it.
     */
    @Autowired(required = false)
    @Qualifier("logs")
    private Connection hbaseConnection;

    @Autowired
    private HbaseTemplate hbaseTemplate;

    /**
     * Plain document with public fields, indexed by both Elasticsearch clients. Its id is set from
     * the request, so each client stores the note under that same id in its own index.
     */
    public static class Note {
        public String id;
        public String text;
    }

    @GetMapping("/demo/jedis")
    public Map<String, Object> jedis(@RequestParam("key") String key, @RequestParam("value") String value) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Try-with-resources closes the Jedis when the block ends. getDB is read before that, so
        // it reports the database index of the connection that did the write.
        try (Jedis jedis = redisClient.getResource()) {
            // The "client:" and "template:" prefixes keep the two writes apart: key=a writes
            // client:a here and template:a below.
            jedis.set("client:" + key, value);
            result.put("clientDb", jedis.getDB());
        }
        // A new template is built on the Jedis factory for each call. Its write and read therefore
        // go through that factory, not through the application's Lettuce-based template bean.
        StringRedisTemplate template = new StringRedisTemplate(exampleJedisConnectionFactory);
        template.opsForValue().set("template:" + key, value);
        result.put("templateRead", template.opsForValue().get("template:" + key));
        return result;
    }

    @GetMapping("/demo/mongo")
    public Map<String, Object> mongo(@RequestParam("text") String text) {
        // The raw BSON document is inserted before the count, so the count includes it. Two calls
        // with text "x" give notes=2 when nothing else touched the collection.
        mongoTemplate.insert(new Document("text", text), "notes");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("database", mongoTemplate.getDb().getName());
        result.put("notes", mongoTemplate.count(Query.query(Criteria.where("text").is(text)), "notes"));
        return result;
    }

    @GetMapping("/demo/es")
    public Map<String, Object> elasticsearch(@RequestParam("id") String id, @RequestParam("text") String text) throws Exception {
        Note note = new Note();
        note.id = id;
        note.text = text;
        Map<String, Object> result = new LinkedHashMap<>();
        // The note is indexed into "jest-notes" under the request id and then fetched by that id.
        // Search in Elasticsearch is near-real-time, so jestSearch may leave out the note just
        // indexed, while the get by id sees it.
        jestClient.execute(new Index.Builder(note).index("jest-notes").type("_doc").id(id).build());
        result.put("jestGet", jestClient.execute(new Get.Builder("jest-notes", id).type("_doc").build()).getSourceAsString());
        // Runs a match query on the text field over "jest-notes" and returns the source of each
        // hit as a string.
        result.put("jestSearch", jestClient.execute(new Search.Builder("{\"query\":{\"match\":{\"text\":\"" + text + "\"}}}")
                .addIndex("jest-notes").build()).getSourceAsStringList());
        // The template uses the separate "notes" index, so the two clients never write the same
        // document.
        IndexCoordinates notes = IndexCoordinates.of("notes");
        elasticsearchOperations.save(note, notes);
        result.put("templateGet", elasticsearchOperations.get(id, Note.class, notes).text);
        // Reports only the hit count, not the documents.
        result.put("templateSearch", elasticsearchOperations.search(new NativeSearchQueryBuilder()
                .withQuery(QueryBuilders.matchQuery("text", text)).build(), Note.class, notes).getTotalHits());
        return result;
    }

    @GetMapping("/demo/hbase")
    public Map<String, Object> hbase(@RequestParam("row") String row, @RequestParam("value") String value) {
        // The value is encoded to UTF-8 once and reused for both HBase writes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> result = new LinkedHashMap<>();
        if (hbaseConnection == null) {
            result.put("connection", "off");
        } else {
            // The table is closed by try-with-resources and the cell goes to family "f", qualifier
            // "v". Any exception is caught and reported by its simple class name, so a failure
            // here still lets the template path below run.
            try (Table table = hbaseConnection.getTable(TableName.valueOf("notes"))) {
                table.put(new Put(row.getBytes(StandardCharsets.UTF_8)).addColumn("f".getBytes(), "v".getBytes(), bytes));
                result.put("connection", "stored");
            } catch (Exception e) {
                result.put("connection", e.getClass().getSimpleName());
            }
        }
        // Runs whatever the connection path did. A RuntimeException is reported by class name
        // under "template". On success the cell is read back as a UTF-8 string, so value "hi"
        // yields template="hi".
        try {
            hbaseTemplate.put("notes", row, "f", "v", bytes);
            result.put("template", hbaseTemplate.get("notes", row, "f", "v", (r, n) -> new String(r.value(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            result.put("template", e.getClass().getSimpleName());
        }
        return result;
    }
}
