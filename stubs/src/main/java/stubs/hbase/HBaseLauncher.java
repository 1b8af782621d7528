package stubs.hbase;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * Launcher of the HBase that the example talks to: the served org.apache.hbase:hbase-server in one JVM
 * as HBase's standalone mode runs it (its own ZooKeeper, a master and a region server, data on the local
 * file system), then the example's table "notes" with the column family "f".
 * Start: java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED
 * --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/jdk.internal.misc=ALL-UNNAMED
 * --add-exports java.base/jdk.internal.misc=ALL-UNNAMED -cp $(cat stubs/target/cp.txt):stubs/target/classes
 * stubs.hbase.HBaseLauncher ZOOKEEPER_PORT MASTER_PORT REGIONSERVER_PORT DIR
 */
public class HBaseLauncher {

    public static void main(String[] args) throws Exception {
        int zookeeperPort = args.length > 0 ? Integer.parseInt(args[0]) : 2183;
        File dir = new File(args.length > 3 ? args[3] : "/tmp/hbase");
        Configuration conf = HBaseConfiguration.create();
        conf.set(HConstants.HBASE_DIR, new File(dir, "root").toURI().toString());
        conf.set(HConstants.ZOOKEEPER_QUORUM, "127.0.0.1");
        conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zookeeperPort);
        conf.setInt(HConstants.MASTER_PORT, args.length > 1 ? Integer.parseInt(args[1]) : 16000);
        conf.setInt(HConstants.REGIONSERVER_PORT, args.length > 2 ? Integer.parseInt(args[2]) : 16020);
        // -1 keeps the master and region server from starting their web UIs.
        conf.setInt(HConstants.MASTER_INFO_PORT, -1);
        conf.setInt(HConstants.REGIONSERVER_INFO_PORT, -1);
        // the local file system cannot sync a write-ahead log the way HDFS does
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);

        MiniZooKeeperCluster zookeeper = new MiniZooKeeperCluster(conf);
        zookeeper.setDefaultClientPort(zookeeperPort);
        zookeeper.startup(new File(dir, "zookeeper"));
        new LocalHBaseCluster(conf, 1, 1).startup();
        try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
            TableName notes = TableName.valueOf("notes");
            // Creating an existing table throws, so a restart on the same DIR needs this check.
            if (!admin.tableExists(notes)) {
                admin.createTable(TableDescriptorBuilder.newBuilder(notes).setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build());
            }
        }
        System.out.println("HBase (hbase-server) with its ZooKeeper on 127.0.0.1:" + zookeeperPort + ", table notes (family f)");
    }
}
