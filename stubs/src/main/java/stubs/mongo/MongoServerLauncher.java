package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Launcher of the MongoDB that the example talks to: the served in-memory server
 * de.bwaldvogel:mongo-java-server, bound to 127.0.0.1 on the given port (default 27017).
 * Start: java -cp $(cat stubs-cp.txt):stubs/target/classes stubs.mongo.MongoServerLauncher PORT
 */
public class MongoServerLauncher {

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        // The memory backend loses all data on exit.
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("MongoDB (mongo-java-server) on 127.0.0.1:" + port);
    }
}
