package stubs.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an Elasticsearch 7 server, holding its documents in memory. It answers the calls
 * that the example's Jest client and Spring Data Elasticsearch template make, in Elasticsearch's
 * JSON: index a document (PUT/POST /INDEX/TYPE[/ID]), get it (GET /INDEX/TYPE/ID), search an index
 * (GET/POST /INDEX[/TYPE]/_search with a "match" query on one field, or "match_all" or no query)
 * and ask whether an index exists (HEAD /INDEX). Anything else is answered 400.
 * Start: java -cp stubs/target/classes stubs.elasticsearch.ElasticsearchServer PORT
 */
public class ElasticsearchServer {

    private static final Pattern MATCH = Pattern.compile(
            "\"match\"\\s*:\\s*\\{\\s*\"([^\"]+)\"\\s*:\\s*(?:\"([^\"]*)\"|\\{[^}]*?\"query\"\\s*:\\s*\"([^\"]*)\")");

    /** index name -> document id -> source */
    private final Map<String, Map<String, String>> indices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        new ElasticsearchServer().start(port);
        System.out.println("Elasticsearch stand-in on 127.0.0.1:" + port);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 400, error(String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String index = path[0];
        boolean search = path[path.length - 1].equals("_search");
        if (method.equals("HEAD") && path.length == 1 && !index.isEmpty()) {
            respond(exchange, indices.containsKey(index) ? 200 : 404, "");
        } else if (search && path.length <= 3) {
            respond(exchange, 200, search(index, body));
        } else if ((method.equals("PUT") || method.equals("POST")) && (path.length == 2 || path.length == 3)) {
            String id = path.length == 3 ? path[2] : UUID.randomUUID().toString().replace("-", "");
            Map<String, String> docs = indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
            String result = docs.put(id, body) == null ? "created" : "updated";
            respond(exchange, result.equals("created") ? 201 : 200, "{" + meta(index, id) + ",\"_version\":1,\"result\":\"" + result
                    + "\",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},\"_seq_no\":0,\"_primary_term\":1}");
        } else if (method.equals("GET") && path.length == 3) {
            String source = indices.getOrDefault(index, new ConcurrentHashMap<>()).get(path[2]);
            respond(exchange, source == null ? 404 : 200, "{" + meta(index, path[2]) + (source == null ? ",\"found\":false}"
                    : ",\"_version\":1,\"_seq_no\":0,\"_primary_term\":1,\"found\":true,\"_source\":" + source + "}"));
        } else {
            respond(exchange, 400, error(method + " " + exchange.getRequestURI() + " is not served by the stand-in"));
        }
    }

    private String search(String index, String body) {
        Matcher match = MATCH.matcher(body);
        boolean all = !body.contains("\"query\"") || body.contains("\"match_all\"");
        if (!all && !match.find()) {
            throw new IllegalArgumentException("only match and match_all queries are served by the stand-in");
        }
        List<String> hits = new ArrayList<>();
        indices.getOrDefault(index, new ConcurrentHashMap<>()).forEach((id, source) -> {
            if (all || matches(source, match.group(1), match.group(2) != null ? match.group(2) : match.group(3))) {
                hits.add("{" + meta(index, id) + ",\"_score\":1.0,\"_source\":" + source + "}");
            }
        });
        return "{\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0},"
                + "\"hits\":{\"total\":{\"value\":" + hits.size() + ",\"relation\":\"eq\"},\"max_score\":"
                + (hits.isEmpty() ? "null" : "1.0") + ",\"hits\":[" + String.join(",", hits) + "]}}";
    }

    /** A match query: some word of the query stands as a word in the field's text. */
    private static boolean matches(String source, String field, String query) {
        Matcher value = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(source);
        if (!value.find()) {
            return false;
        }
        List<String> words = java.util.Arrays.asList(value.group(1).toLowerCase().split("\\W+"));
        for (String word : query.toLowerCase().split("\\W+")) {
            if (!word.isEmpty() && words.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static String meta(String index, String id) {
        return "\"_index\":\"" + index + "\",\"_type\":\"_doc\",\"_id\":\"" + id + "\"";
    }

    private static String error(String reason) {
        return "{\"error\":{\"type\":\"illegal_argument_exception\",\"reason\":\"" + reason.replace("\"", "'") + "\"},\"status\":400}";
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
