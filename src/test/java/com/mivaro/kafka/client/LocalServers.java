package com.mivaro.kafka.client;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;

/**
 * Test helper for the tests and the example: starts, once per JVM, a real ZooKeeper server (the
 * auth server) on the port that authUrl names in kafka.properties and a real Kafka broker on a free
 * port of 127.0.0.1, and writes metadata nodes as the Kafka administrator does.
 */
public class LocalServers {

    public static final Properties CONFIG = new Properties();
    private static String brokerList;
    private static ZkClient admin;

    /** Starts both servers once and returns the broker list of the local broker. */
    public static synchronized String start() throws Exception {
        // Later calls return the running broker, so servers start once per JVM.
        if (brokerList != null) {
            return brokerList;
        }
        // kafka.properties is read from the classpath, the file the client itself reads.
        try (InputStream in = LocalServers.class.getResourceAsStream("/kafka.properties")) {
            CONFIG.load(in);
        }
        String authUrl = CONFIG.getProperty("authUrl");
        File dir = Files.createTempDirectory("local-servers").toFile();
        File zkDir = new File(dir, "zookeeper");
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(authUrl.substring(authUrl.lastIndexOf(':') + 1))), 100);
        factory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
        // BytesPushThroughSerializer stores the bytes unchanged, so nodes hold plain JSON for the
        // client to read.
        admin = new ZkClient(authUrl, 15000, 15000, new BytesPushThroughSerializer());
        admin.createPersistent("/clients", true);

        int port;
        // Port 0 asks for a free port; the socket is closed so the broker can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Properties broker = new Properties();
        broker.put("broker.id", "0");
        // The /kafka chroot keeps broker nodes apart from /clients and /clusters.
        broker.put("zookeeper.connect", authUrl + "/kafka");
        broker.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
        broker.put("log.dirs", new File(dir, "kafka").getPath());
        // One broker, so internal topics need a replication factor of 1.
        broker.put("offsets.topic.replication.factor", "1");
        broker.put("transaction.state.log.replication.factor", "1");
        broker.put("transaction.state.log.min.isr", "1");
        // No rebalance delay, so consumers get partitions without waiting.
        broker.put("group.initial.rebalance.delay.ms", "0");
        new KafkaServer(KafkaConfig.fromProps(broker), Time.SYSTEM, Option.empty(), false).startup();
        brokerList = "127.0.0.1:" + port;
        return brokerList;
    }

    /** Creates the node (and its parents) with the JSON data, or rewrites it. */
    public static void write(String path, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        if (admin.exists(path)) {
            admin.writeData(path, data);
        } else {
            // Creates any missing parents first; the path must contain '/'.
            admin.createPersistent(path.substring(0, path.lastIndexOf('/')), true);
            admin.createPersistent(path, data);
        }
    }

    public static void delete(String path) {
        admin.deleteRecursive(path);
    }
}
