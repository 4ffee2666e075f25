/*
 * Runs end-to-end checks of the producer, the common producer, the consumer and the consumer
 * factory against the local ZooKeeper and Kafka broker that LocalServers starts. Each test first
 * writes the metadata nodes that grant a right, then builds a client, because the clients read
 * those nodes when they are built or started. Later node writes and deletes drive the clients'
 * watches, and await polls for the effect because those updates arrive asynchronously. All tests
 * share one system node, one LOCAL cluster node and one broker, so each test uses its own topic
 * and group names to keep records and committed offsets apart.
 */
package com.mivaro.kafka.client;

import com.mivaro.kafka.client.common.ClientHelper;
import com.mivaro.kafka.client.common.ZookeeperHelper;
import com.mivaro.kafka.client.consumer.SnKafkaConsumer;
import com.mivaro.kafka.client.consumer.SnKafkaConsumerFactory;
import com.mivaro.kafka.client.error.SnKafkaClientException.ClientErrorException;
import com.mivaro.kafka.client.error.SnKafkaClientException.IncorrectPropertyException;
import com.mivaro.kafka.client.error.SnKafkaClientException.NoAuthException;
import com.mivaro.kafka.client.producer.SnKafkaCommonProducer;
import com.mivaro.kafka.client.producer.SnKafkaProducer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.TopicPartition;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/**
 * The producer and consumer jobs against the local ZooKeeper and Kafka broker; the test acts as the
 * Kafka administrator and writes the metadata nodes.
 */
public class ClientTest {

    /**
     * Consume-node data that enables consuming; it is written to grant a right and rewritten
     * either to re-enable consuming or just to fire the consume node's watch.
     */
    private static final String ENABLED = "{\"isConsumeEnabled\": 1}";
    /**
     * Broker list of the single local broker as LocalServers.start returns it; the LOCAL cluster
     * node advertises the same value.
     */
    private static String brokerList;
    /**
     * Path of this client's system node, built from the system name in kafka.properties; every
     * produce and consume node lives below it.
     */
    private static String system;

    /**
     * Runs once before the tests; LocalServers.start returns the same broker list on later calls,
     * so the servers are started only once per JVM.
     */
    @BeforeClass
    public static void registerSystem() throws Exception {
        brokerList = LocalServers.start();
        system = "/clients/" + LocalServers.CONFIG.getProperty("system");
        // The licence must equal the configured secret, otherwise producer registration throws
        // IncorrectPropertyException, as producerRegistrationNeedsLicenceAndProduceNode checks.
        writeLicence(LocalServers.CONFIG.getProperty("secret"));
        // Cluster LOCAL points at the local broker; produce and consume nodes name LOCAL to select
        // it.
        LocalServers.write("/clusters/LOCAL", "{\"brokerList\": \"" + brokerList + "\", \"version\": \"2.8.2\"}");
    }

    /**
     * Overwrites the whole system node with a single licence field.
     */
    private static void writeLicence(String licence) {
        LocalServers.write(system, "{\"licence\": \"" + licence + "\"}");
    }

    /**
     * Creates or rewrites the topic's produce node for cluster LOCAL; with enabled 0 the
     * producer's send future yields null, with 1 real metadata, as produceNodeSwitchesSending
     * shows. The path is returned so a test can delete the node.
     */
    private static String produceNode(String topic, int enabled) {
        String node = system + "/produce/" + topic;
        LocalServers.write(node, "{\"cluster\": \"LOCAL\", \"isProduceEnabled\": " + enabled + "}");
        return node;
    }

    /**
     * The produce node has to exist before the constructor runs; without it the constructor throws
     * NoAuthException, as the produce-ungranted case shows.
     */
    private static SnKafkaProducer<String, String> producer(String topic) {
        produceNode(topic, 1);
        return new SnKafkaProducer<>(topic);
    }

    /** Grants the group the topic on LOCAL and returns the consumer properties. */
    private static Properties consumeRight(String group, String... topics) {
        // One consume node per topic, at group/topic/cluster, so the group is granted each topic
        // separately and only on LOCAL; with no topics nothing is written.
        for (String topic : topics) {
            LocalServers.write(system + "/consume/" + group + "/" + topic + "/LOCAL", ENABLED);
        }
        Properties properties = new Properties();
        // group.id selects the group's consume nodes; properties without it make registerConsumer
        // throw IncorrectPropertyException.
        properties.put("group.id", group);
        // earliest makes a new group start at offset 0, so records sent before start are still
        // received.
        properties.put("auto.offset.reset", "earliest");
        return properties;
    }

    /** Writes an offsets node still ahead and rewrites the consume node, whose watch applies it. */
    private static void resetOffsets(String group, String topic, long offset) {
        String node = system + "/consume/" + group + "/" + topic + "/LOCAL";
        // The timestamp lies 600_000 ms (ten minutes) past now, and the map sends partition "0" to
        // the new offset, e.g. offset 1 makes the group read offsets 1 and 2 again.
        LocalServers.write(node + "/offsets", "{\"timestamp\": " + (System.currentTimeMillis() + 600_000) + ", \"offsets\": {\"0\": " + offset + "}}");
        // Rewriting the consume node, even with unchanged data, is what fires its watch; the
        // offsets node is written first so the watch finds it.
        LocalServers.write(node, ENABLED);
    }

    /**
     * Polls the condition every 200 ms for up to 90 s and fails the test with AssertionError if it
     * never holds; any exception other than ConcurrentModificationException propagates at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (ConcurrentModificationException pollThreadBusy) {
                // the poll thread holds the KafkaConsumer: ask again
            }
            Thread.sleep(200);
        }
        throw new AssertionError("condition not met in 90 s");
    }

    @Test
    public void producerSendsToItsTopic() throws Exception {
        SnKafkaProducer<String, String> producer = producer("produce");
        // The send future yields record metadata whose topic must be the producer's own; 60 s
        // bounds the wait for the broker.
        assertEquals("produce", producer.send("k", "v").get(60, TimeUnit.SECONDS).topic());
        producer.close();
    }

    @Test
    public void produceNodeSwitchesSending() throws Exception {
        SnKafkaProducer<String, String> producer = producer("produce-watch");
        // Flag 0 reaches the producer through the produce node's watch, so the sends below are
        // repeated until one of them yields null.
        produceNode("produce-watch", 0);
        await(() -> producer.send("k", "v").get() == null);
        String node = produceNode("produce-watch", 1);
        // A broker reply, not null, proves sending is back on after flag 1.
        await(() -> producer.send("k", "v").get(60, TimeUnit.SECONDS) != null);
        // Deleting the produce node switches sending off just as flag 0 does.
        LocalServers.delete(node);
        await(() -> producer.send("k", "v").get() == null);
        producer.close();
    }

    @Test
    public void commonProducerSendsOnlyToItsTopics() throws Exception {
        List<String> topics = Arrays.asList("common-a", "common-b");
        topics.forEach(topic -> produceNode(topic, 1));
        // Each topic already has an enabled produce node, which the common producer needs for
        // every topic it is built with.
        SnKafkaCommonProducer<String, String> common = new SnKafkaCommonProducer<>(topics);
        for (String topic : topics) {
            // The four-argument send also carries a message id, which the consumer below finds in
            // the messageId header.
            common.send(topic, "id-" + topic, "k", "v");
            SnKafkaProducer<String, String> producer = common.getProducer(topic);
            // flush waits until the buffered record is sent, so the metric below already counts
            // it.
            producer.flush();
            // record-send-total tagged with this topic must be 1.0, proving each send went only to
            // the producer of its own topic.
            Object sent = producer.metrics().entrySet().stream()
                    .filter(e -> e.getKey().name().equals("record-send-total") && topic.equals(e.getKey().tags().get("topic")))
                    .findFirst().get().getValue().metricValue();
            assertEquals(1.0, (Double) sent, 0);
        }
        // common-c is not one of the topics the common producer was built with, so sending to it
        // throws ClientErrorException.
        assertThrows(ClientErrorException.class, () -> common.send("common-c", "k", "v"));
        common.close();

        // CopyOnWriteArrayList because the listener adds from consumer threads while await reads
        // from the test thread.
        List<String> ids = new CopyOnWriteArrayList<>();
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(Collections.singletonList("common-a"),
                consumeRight("common-group", "common-a"));
        consumer.setListener((c, r) -> ids.add(new String(r.getHeaders().lastHeader("messageId").value(), StandardCharsets.UTF_8)));
        consumer.start();
        // Proves the id given to the common producer reaches the consumer as the messageId header.
        await(() -> ids.contains("id-common-a"));
        consumer.close();
    }

    @Test
    public void producerRegistrationNeedsLicenceAndProduceNode() {
        SnKafkaProducer<String, String> producer = producer("produce-rules");
        // A licence other than the configured secret makes registerProducer throw
        // IncorrectPropertyException.
        writeLicence("another-licence");
        try {
            assertThrows(IncorrectPropertyException.class, () -> ClientHelper.registerProducer(producer));
        } finally {
            writeLicence(LocalServers.CONFIG.getProperty("secret"));
        }
        producer.close();
        // No produce node exists for produce-ungranted, so the constructor itself throws
        // NoAuthException.
        assertThrows(NoAuthException.class, () -> new SnKafkaProducer<String, String>("produce-ungranted"));
    }

    @Test
    public void consumerHandsRecordsToListener() throws Exception {
        SnKafkaProducer<String, String> producer = producer("consume");
        producer.send("k0", "v0").get();
        producer.send("k1", "v1").get();
        List<String> received = new CopyOnWriteArrayList<>();
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(Collections.singletonList("consume"),
                consumeRight("consume-group", "consume"));
        // Two processing threads may hand the records to the listener in either order, so the
        // check below compares sets, not lists.
        consumer.setMessageProcessThreadNum(2);
        consumer.setListener((c, r) -> received.add(r.getTopic() + "/" + r.getOffset() + "/" + r.getKey() + "/" + r.getValue()));
        consumer.start();
        await(() -> received.size() == 2);
        // Both records are expected on one partition, at offsets 0 and 1 in send order.
        assertEquals(new HashSet<>(Arrays.asList("consume/0/k0/v0", "consume/1/k1/v1")), new HashSet<>(received));
        consumer.close();
        producer.close();
    }

    @Test
    public void consumeNodeResetsOffsetsAndSwitchesSubscription() throws Exception {
        SnKafkaProducer<String, String> producer = producer("consume-watch");
        for (int i = 0; i < 3; i++) {
            producer.send("k", "v" + i).get();
        }
        List<Long> offsets = new CopyOnWriteArrayList<>();
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(Collections.singletonList("consume-watch"),
                consumeRight("watch-group", "consume-watch"));
        consumer.setListener((c, r) -> offsets.add(r.getOffset()));
        consumer.start();
        await(() -> offsets.size() == 3);
        Thread.sleep(2000); // auto-commit stores offset 3, so only a reset reads offset 1 again

        // Resetting to offset 1 replays offsets 1 and 2, so offset 1 is then counted twice.
        resetOffsets("watch-group", "consume-watch", 1);
        await(() -> Collections.frequency(offsets, 1L) == 2);

        String node = system + "/consume/watch-group/consume-watch/LOCAL";
        // Flag 0 makes the consume node's watch drop the topic, which shows as an empty
        // subscription.
        LocalServers.write(node, "{\"isConsumeEnabled\": 0}");
        await(() -> consumer.subscription().isEmpty());
        LocalServers.write(node, ENABLED);
        // v3 lands at offset 3, right after the three earlier records, so its arrival proves
        // consuming resumed after re-enabling.
        producer.send("k", "v3").get();
        await(() -> offsets.contains(3L));
        // Deleting the consume node unsubscribes just as flag 0 did.
        LocalServers.delete(node);
        await(() -> consumer.subscription().isEmpty());
        consumer.close();
        producer.close();
    }

    @Test
    public void offsetsResetOfOneTopicLeavesTheOtherAlone() throws Exception {
        List<String> topics = Arrays.asList("reset-a", "reset-b");
        for (String topic : topics) {
            SnKafkaProducer<String, String> producer = producer(topic);
            for (int i = 0; i < 3; i++) {
                producer.send("k", "v" + i).get();
            }
            producer.close();
        }
        List<String> received = new CopyOnWriteArrayList<>();
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(topics, consumeRight("reset-group", "reset-a", "reset-b"));
        consumer.setListener((c, r) -> received.add(r.getTopic() + "/" + r.getOffset()));
        consumer.start();
        // Six records: offsets 0 to 2 of each topic.
        await(() -> received.size() == 6);
        Thread.sleep(2000); // auto-commit stores offset 3 of both topics
        // Resetting reset-a to offset 1 replays reset-a/1 and reset-a/2 only; reset-b is left at
        // its committed offset 3.
        resetOffsets("reset-group", "reset-a", 1);
        await(() -> Collections.frequency(received, "reset-a/2") == 2);
        Thread.sleep(2000); // auto-commit stores offset 3 of reset-a again
        // Resetting reset-b to offset 2 replays reset-b/2 only.
        resetOffsets("reset-group", "reset-b", 2);
        await(() -> Collections.frequency(received, "reset-b/2") == 2);
        // The pause gives a second application of reset-a's offsets node, whose timestamp is still
        // ahead, time to show; reset-a/1 must still have arrived exactly twice.
        Thread.sleep(3000);
        assertEquals(2, Collections.frequency(received, "reset-a/1"));
        consumer.close();
    }

    @Test
    public void factoryStartsConsumerOfItsTopic() throws Exception {
        SnKafkaProducer<String, String> producer = producer("factory");
        producer.send("k", "v").get();
        List<String> received = new CopyOnWriteArrayList<>();
        SnKafkaConsumerFactory<String, String> factory = new SnKafkaConsumerFactory<>();
        // The factory consumes a single topic.
        factory.setTopic("factory");
        factory.setProperties(consumeRight("factory-group", "factory"));
        factory.setListener((c, r) -> received.add(r.getValue()));
        factory.start();
        await(() -> received.contains("v"));
        factory.close();
        producer.close();

        SnKafkaConsumerFactory<String, String> blankTopic = new SnKafkaConsumerFactory<>();
        blankTopic.setTopic(" ");
        blankTopic.setListener((c, r) -> { });
        // A topic of only whitespace counts as blank, and start throws IncorrectPropertyException.
        assertThrows(IncorrectPropertyException.class, blankTopic::start);
        SnKafkaConsumerFactory<String, String> noListener = new SnKafkaConsumerFactory<>();
        noListener.setTopic("factory");
        // start without a listener also throws IncorrectPropertyException.
        assertThrows(IncorrectPropertyException.class, noListener::start);
    }

    @Test
    public void sleepingConsumerWakesAndReceivesWhatWasSentMeanwhile() throws Exception {
        SnKafkaProducer<String, String> producer = producer("sleep");
        producer.send("k", "before").get();
        List<String> received = new CopyOnWriteArrayList<>();
        AtomicBoolean slept = new AtomicBoolean();
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(Collections.singletonList("sleep"),
                consumeRight("sleep-group", "sleep"));
        consumer.setListener((c, r) -> {
            received.add(r.getValue());
            // compareAndSet lets only the first record switch sleeping mode on, from inside the
            // listener.
            if (slept.compareAndSet(false, true)) {
                c.setSleepingMode(true);
            }
        });
        consumer.start();
        await(() -> received.contains("before"));
        producer.send("k", "meanwhile").get();
        // While sleeping, meanwhile, sent after the first record, must not be handed to the
        // listener within 3 s.
        Thread.sleep(3000);
        assertFalse(received.contains("meanwhile"));
        // Turning sleeping mode off from the test thread resumes delivery, so meanwhile arrives.
        consumer.setSleepingMode(false);
        await(() -> received.contains("meanwhile"));
        consumer.setSleepingMode(true); // from this thread, while the poll thread polls
        // The 1 s pause lets sleeping mode take effect before late is sent.
        Thread.sleep(1000);
        producer.send("k", "late").get();
        Thread.sleep(3000);
        assertFalse(received.contains("late"));
        consumer.close();
        producer.close();
    }

    @Test
    public void manualCommitIsSyncOnly() throws Exception {
        Properties properties = consumeRight("commit-group", "commit");
        // With auto-commit off, start throws IncorrectPropertyException once two message
        // processing threads are set; the second consumer sets no thread count and starts.
        properties.put("enable.auto.commit", "false");
        SnKafkaConsumer<String, String> async = new SnKafkaConsumer<>(Collections.singletonList("commit"), properties);
        async.setMessageProcessThreadNum(2);
        assertThrows(IncorrectPropertyException.class, async::start);

        SnKafkaProducer<String, String> producer = producer("commit");
        producer.send("k", "v").get();
        List<Long> committed = new CopyOnWriteArrayList<>();
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(Collections.singletonList("commit"), properties);
        consumer.setListener((c, r) -> {
            // Committing synchronously inside the listener stores the offset after the handled
            // record, so for the record at offset 0 committed reads 1, the next offset to read.
            c.commitOffsetSync();
            committed.add(c.committed(new TopicPartition("commit", 0)).offset());
        });
        consumer.start();
        await(() -> !committed.isEmpty());
        assertEquals(Long.valueOf(1), committed.get(0));
        consumer.close();
        producer.close();
    }

    @Test
    public void consumerRegistrationNeedsGroupIdAndOneSharedCluster() throws Exception {
        // Empty properties lack group.id, so registerConsumer throws IncorrectPropertyException.
        assertThrows(IncorrectPropertyException.class,
                () -> ClientHelper.registerConsumer(new SnKafkaConsumer<String, String>("rules-a", new Properties())));

        // rules-a may be consumed from LOCAL and OTHER, rules-b from LOCAL, rules-c from OTHER
        Properties shared = consumeRight("rules-group", "rules-a", "rules-b");
        LocalServers.write(system + "/consume/rules-group/rules-a/OTHER", ENABLED);
        LocalServers.write(system + "/consume/rules-group/rules-c/OTHER", ENABLED);
        // rules-a and rules-b are both granted on LOCAL, so start succeeds and writes LOCAL's
        // broker list into the given properties as bootstrap.servers.
        SnKafkaConsumer<String, String> consumer = new SnKafkaConsumer<>(Arrays.asList("rules-a", "rules-b"), shared);
        consumer.start();
        assertEquals(brokerList, shared.getProperty("bootstrap.servers"));
        consumer.close();

        // rules-b is granted only on LOCAL and rules-c only on OTHER, so no cluster serves both
        // topics and start throws IncorrectPropertyException.
        SnKafkaConsumer<String, String> disjoint = new SnKafkaConsumer<>(Arrays.asList("rules-b", "rules-c"),
                consumeRight("rules-group"));
        assertThrows(IncorrectPropertyException.class, disjoint::start);
    }

    @Test
    public void connectionCheckAnswersWhileAuthServerIsDown() throws Exception {
        File dir = Files.createTempDirectory("auth-server").toFile();
        // A separate ZooKeeper on a free port (port 0), not the one LocalServers runs, so shutting
        // it down leaves the other tests alone.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        ZookeeperHelper helper = new ZookeeperHelper("127.0.0.1:" + factory.getLocalPort(), null);
        // Shutting the server down right after the helper connects leaves the helper without a
        // server.
        factory.shutdown();
        Thread.sleep(1000);
        // isConnected runs on another thread with a 10 s bound, so the test fails instead of
        // hanging if the call blocks while the server is down; it must answer false.
        assertFalse(CompletableFuture.supplyAsync(helper::isConnected).get(10, TimeUnit.SECONDS));
        helper.close();
    }
}
