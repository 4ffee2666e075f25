/*
 * Central static registry that connects SnProducer and SnConsumer instances to their Kafka
 * clusters, using metadata held in the ZooKeeper-based auth service. A static initializer loads
 * the config, connects, and starts a ConnectionChecker that calls checkConnection every minute.
 * Registration validates the secret, resolves the cluster and broker list, calls init on the
 * client, sets its enabled state, installs data watchers and records the client. initWatcher walks
 * the producers and consumers lists to re-install every watcher once the connection is restored.
 */
package com.mivaro.kafka.client.common;

import com.mivaro.kafka.client.consumer.SnConsumer;
import com.mivaro.kafka.client.data.ConsumeInfo;
import com.mivaro.kafka.client.data.Metadata;
import com.mivaro.kafka.client.data.ProduceInfo;
import com.mivaro.kafka.client.data.RegisteredConsumer;
import com.mivaro.kafka.client.data.RegisteredProducer;
import com.mivaro.kafka.client.error.SnKafkaClientException;
import com.mivaro.kafka.client.error.SnKafkaExceptionTips;
import com.mivaro.kafka.client.producer.SnProducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHelper {

    private static Logger logger = LoggerFactory.getLogger(ClientHelper.class);
    /**
     * Set once by the static initializer; stays null if the properties file cannot be loaded.
     */
    private static ClientConfigs configs = null;
    /**
     * Shared ZooKeeper access used by every fetch and watcher below; stays null if the initial
     * connection fails.
     */
    private static ZookeeperHelper zookeeperHelper = null;
    private static ConnectionChecker checker = new ConnectionChecker();
    /**
     * Synchronized lists, since registration runs on caller threads while initWatcher reads them
     * from reconnect callbacks; each entry holds what is needed to re-attach its watchers.
     */
    private static List<RegisteredProducer> producers = Collections.synchronizedList(new ArrayList<>());
    private static List<RegisteredConsumer> consumers = Collections.synchronizedList(new ArrayList<>());

    static {
        // A config load failure is logged, not thrown, so the class still loads.
        try {
            configs = new ClientConfigs("/kafka.properties");
        } catch (SnKafkaClientException e) {
            logger.error("Failed to load client config", e);
        }

        // Connection failures here are likewise only logged.
        try {
            zookeeperHelper = new ZookeeperHelper(configs.getAuthUrl(), configs.getAuthInfo());
            // On every SyncConnected event, including recovery after a Disconnected one, all
            // recorded watchers are re-installed through initWatcher; other states are only logged
            // or ignored.
            zookeeperHelper.addStateWatcher(new IZkStateListener() {
                @Override
                public void handleStateChanged(Watcher.Event.KeeperState keeperState) throws Exception {
                    if (keeperState.equals(Watcher.Event.KeeperState.Disconnected)) {
                        logger.warn("Disconnected from Kafka auth service");
                    } else if (keeperState.equals(Watcher.Event.KeeperState.SyncConnected)) {
                        logger.info("Connected to Kafka auth service");
                        initWatcher();
                    }
                }

                @Override
                public void handleNewSession() throws Exception {

                }

                @Override
                public void handleSessionEstablishmentError(Throwable throwable) throws Exception {
                    logger.warn("Session establishment error: ", throwable);
                }
            });
            // Started only after the connection and state listener exist, because its loop calls
            // checkConnection on zookeeperHelper.
            checker.start();
        } catch (SnKafkaClientException e) {
            logger.error("Failed to connect to auth servers", e);
        }
    }

    /**
     * Closes the shared ZooKeeper connection and ends the checker loop when an instance is
     * finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        zookeeperHelper.close();
        checker.close();
    }

    /**
     * Compares the configured secret with the licence stored for the system, ignoring case, and
     * throws IncorrectPropertyException on mismatch; both values are masked in the logs. Runs at
     * the start of each registration, so no client is initialised for a system whose secret does
     * not match.
     */
    private static void validateLicence(String system) {
        // 密钥校验
        String secret = configs.getSecret();
        logger.info("Kafka client initialization: (secret) ******");
        String licence = zookeeperHelper.fetchLicence(system);
        logger.info("Kafka client initialization: (metadata-secret) ******");
        if (!licence.equalsIgnoreCase(secret)) {
            SnKafkaExceptionTips.inconsistentSecretTip();
            throw new SnKafkaClientException.IncorrectPropertyException(
                    "Incorrect property: 'system' or 'secret' is NOT incorrect.");
        }
        logger.info("Kafka client initialization: secret-check passed");
    }

    /**
     * Order matters here. The group id and licence are checked first, then the cluster is chosen
     * (explicit or derived from the topics). Next the broker list is fetched and passed to init,
     * and only then is each topic's enabled flag, optional start offsets and watchers set up.
     */
    public static void registerConsumer(SnConsumer consumer) throws Exception {
        String groupId = consumer.getGroupId();
        if (StringUtils.isBlank(groupId)) {
            SnKafkaExceptionTips.blankGroupIdTip();
            throw new SnKafkaClientException.IncorrectPropertyException(
                    "Incorrect property: property of 'group.id' CAN NOT be blank.");
        }

        String system = configs.getSystem();
        logger.info("Kafka consumer initialization: (system) {}", system);
        validateLicence(system);

        // consume topics list
        List<String> topics = consumer.getTopics();
        // An empty topic list is rejected here, while blank entries are only caught later in the
        // per-topic loop.
        if (topics.isEmpty()) {
            SnKafkaExceptionTips.blankTopicsTip();
            throw new SnKafkaClientException.IncorrectPropertyException(
                    "Incorrect property: topics of consumer CAN NOT be empty.");
        }
        logger.info("Kafka consumer initialization: (topics) {}", topics.toString());

        // consume cluster
        String cluster = consumer.getCluster();
        // With no explicit cluster, the chosen cluster must be one from which every listed topic
        // may be consumed.
        if (StringUtils.isBlank(cluster)) {
            logger.info("Kafka consumer initialization: no special cluster, initialled by topics");
            List<String> allClusters = new ArrayList<>();
            for (String topic : topics) {
                // Each topic's clusters are de-duplicated first, so a cluster is counted at most
                // once per topic and its final count equals the number of topics that list it.
                allClusters.addAll(new HashSet<>(zookeeperHelper.fetchConsumeClusters(system, groupId, topic)));
            }
            Map<String, List<String>> map = allClusters.stream().collect(Collectors.groupingBy(String::valueOf));
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // Example: topics [a, b], with a on [c1, c2] and b on [c1], give counts c1=2 and
                // c2=1; only c1 equals the topic count 2, so c1 is chosen. If several clusters
                // qualify, the first met in the map's iteration order wins.
                if (entry.getValue().size() == topics.size()) {
                    cluster = entry.getKey();
                    break;
                }
            }
            // No cluster shared by all topics means the topics cannot be consumed together.
            if (StringUtils.isBlank(cluster)) {
                SnKafkaExceptionTips.multiClustersTip();
                throw new SnKafkaClientException.IncorrectPropertyException(
                        "Incorrect property: topics those you want to consume MUST BE in the same cluster");
            }
        }
        logger.info("Kafka consumer initialization: cluster initialled {}", cluster);

        // BROKERS
        Metadata.Cluster clusterData = zookeeperHelper.fetchCluster(cluster);
        String brokerList = clusterData.getBrokerList();
        if (StringUtils.isBlank(brokerList)) {
            SnKafkaExceptionTips.metadataTip("Blank brokerList of cluster: " + cluster);
            throw new SnKafkaClientException.MetadataErrorException("Metadata error: BLANK broker-list.");
        }
        logger.info("Kafka consumer initialization: (bootstrap-servers) " + brokerList);
        // init runs once with the resolved broker list, before any per-topic state or offsets are
        // applied.
        consumer.init(brokerList);

        // registry information
        for (String topic : topics) {
            logger.info("Kafka consumer initialization: (topic) {} begin", topic);
            if (StringUtils.isBlank(topic)) {
                SnKafkaExceptionTips.blankTopicsTip();
                throw new SnKafkaClientException.IncorrectPropertyException(
                        "Incorrect property: topic list contains BLANK topic.");
            }
            Metadata.ConsumeTopic consumeTopic = zookeeperHelper.fetchConsumeTopic(system, groupId, topic, cluster);
            Boolean isConsumeEnabled = consumeTopic.getIsConsumeEnabled();
            logger.info("Kafka consumer initialization: metadata data of {} fetched", topic);
            logger.info("Kafka consumer initialization: (consume-enabled) {}", isConsumeEnabled);
            logger.info("Kafka consumer initialization: fetch offsets metadata");
            // Offsets are only looked up when consumption is enabled for this topic, group and
            // cluster.
            if(isConsumeEnabled) {
                Metadata.Offsets offsets = zookeeperHelper.fetchOffsets(system, groupId, topic, cluster);
                if (offsets == null) {
                    logger.info("Kafka consumer initialization: empty metadata, use default");
                } else if (offsets.getTimestamp() < System.currentTimeMillis()) {
                    logger.info("Kafka consumer initialization: invalid data, use default");
                } else {
                    logger.info("Kafka consumer initialization: effective offsets {}", offsets.toString());
                    consumer.setOffsets(topic, offsets.getOffsets());
                }
            }

            // consume-topic watch
            addConsumeTopicWatcher(system, groupId, topic, cluster, consumer);

            // register consumer
            consumers.add(new RegisteredConsumer(consumer, topic, groupId, cluster));

            // renew state
            consumer.enableConsume(new ConsumeInfo(topic, isConsumeEnabled));

            logger.info("Kafka consumer initialization: (topic) {} end", topic);
        }

    }

    /**
     * A producer has a single topic whose cluster comes from the produce-topic metadata, so no
     * cluster matching is needed. After init with that cluster's broker list, the enabled flag is
     * set, a watcher keeps it in sync, and the producer is recorded for re-watching after
     * reconnects.
     */
    public static void registerProducer(SnProducer producer)  {
        String topic = producer.getTopic();
        logger.info("Kafka producer initialization: (topic) {}", topic);

        if (StringUtils.isBlank(topic)) {
            SnKafkaExceptionTips.blankTopicTip();
            throw new SnKafkaClientException.IncorrectPropertyException("Incorrect property: Topic of producer CAN NOT be blank.");
        }

        String system = configs.getSystem();
        logger.info("Kafka producer initialization: (system) {}", system);
        validateLicence(system);

        Metadata.ProduceTopic produceTopic = zookeeperHelper.fetchProduceTopic(system, topic);
        logger.info("Kafka producer initialization: topic data fetched");
        logger.info("Kafka producer initialization: (cluster) {}", produceTopic.getCluster());
        logger.info("Kafka producer initialization: (produce-enabled) {}", produceTopic.getIsProduceEnabled());

        Metadata.Cluster cluster = zookeeperHelper.fetchCluster(produceTopic.getCluster());
        String brokerList = cluster.getBrokerList();
        logger.info("Kafka producer initialization: (bootstrap-servers) {}", brokerList);
        producer.init(brokerList);

        // 更新状态
        producer.enableProduce(new ProduceInfo(topic, produceTopic.getIsProduceEnabled()));

        // 监控主题权限
        addProduceTopicWatcher(system, topic, producer);

        // 注册producer
        producers.add(new RegisteredProducer(producer, topic));
        logger.info("Kafka producer registered");
    }

    /**
     * Keeps the producer's enabled flag in line with its metadata node: a changed node is parsed
     * and its produce-enabled value pushed, while a deleted node disables production. A cluster
     * value in the new data is only logged.
     */
    private static void addProduceTopicWatcher(String system, String topic, SnProducer producer) {
        logger.info("Kafka producer initialization: start produce-auth watch");
        zookeeperHelper.addProduceTopicWatcher(system, topic, new IZkDataListener() {
            @Override
            public void handleDataChange(String path, Object o) throws Exception {
                try {
                    logger.info("Kafka producer watch: metadata changed");
                    String data = o.toString();
                    Metadata.ProduceTopic newProduceTopic = Metadata.ProduceTopic.from(data);
                    logger.info("Kafka producer watch: new topic data fetched");
                    logger.info("Kafka producer watch: (new cluster) {}", newProduceTopic.getCluster());
                    logger.info("Kafka producer watch: (new produce-enabled) {}", newProduceTopic.getIsProduceEnabled());
                    producer.enableProduce(new ProduceInfo(topic, newProduceTopic.getIsProduceEnabled()));
                } catch (SnKafkaClientException.MetadataErrorException e) {
                    SnKafkaExceptionTips.metadataTip("Invalid produce-topic metadata of " + topic + " of " + system);
                    throw e;
                }
            }

            @Override
            public void handleDataDeleted(String s) throws Exception {
                logger.info("Kafka producer watch: metadata(auth) removed");
                producer.enableProduce(new ProduceInfo(topic, false));
            }
        });
    }

    /**
     * Watches the consume-topic node for one group, topic and cluster. The offsets watcher is set
     * up afterwards on every call, including the re-registration done by initWatcher.
     */
    private static void addConsumeTopicWatcher(String system, String groupId, String topic, String cluster, SnConsumer consumer) {
            logger.info("Kafka consumer initialization: start consume-auth watch");
            zookeeperHelper.addConsumeTopicWatcher(system, groupId, topic, cluster, new IZkDataListener() {
                @Override
                public void handleDataChange(String path, Object o) throws Exception {
                    logger.info("Kafka consumer watch: metadata changed");
                    String data = o.toString();
                    try {
                        Metadata.ConsumeTopic newTopic = Metadata.ConsumeTopic.from(data);
                        Boolean newIsConsumeEnabled = newTopic.getIsConsumeEnabled();
                        logger.info("Kafka consumer watch: new topic data fetched");
                        logger.info("Kafka consumer watch: (new consume-enabled) {}", newIsConsumeEnabled);
                        // The new enabled state is pushed before the early return, so disabling
                        // takes effect even though no offsets are read.
                        consumer.enableConsume(new ConsumeInfo(topic, newIsConsumeEnabled));

                        if (!newIsConsumeEnabled) { return; }

                        Metadata.Offsets offsets = zookeeperHelper.fetchOffsets(system, groupId, topic, cluster);
                        if (offsets == null) {
                            logger.info("Kafka consumer initialization: empty metadata, no reset-operation");
                        } else if (offsets.getTimestamp() < System.currentTimeMillis()) {
                            logger.info("Kafka consumer initialization: invalid data, no reset-operation");
                        } else {
                            consumer.setOffsets(topic, offsets.getOffsets());
                        }
                    } catch (SnKafkaClientException.MetadataErrorException e) {
                        SnKafkaExceptionTips.metadataTip("Invalid consume-topic metadata of " + topic + " with groupId: " + groupId + " of " + system);
                        throw e;
                    }
                }

                @Override
                public void handleDataDeleted(String s) throws Exception {
                    // Deleting the node revokes consumption for this topic.
                    consumer.enableConsume(new ConsumeInfo(topic, false));
                }
            });

            addOffsetsWatcher(system, groupId, topic, cluster, consumer);
    }

    /**
     * If the offsets node already exists, its data is watched directly. Otherwise a child watch
     * waits for it to appear and then calls this method again, which now takes the first branch.
     */
    private static void addOffsetsWatcher(String system, String groupId, String topic, String cluster, SnConsumer consumer) {
        if(zookeeperHelper.isOffsetsExist(system, groupId, topic, cluster)) {
            zookeeperHelper.addOffsetsWatcher(system, groupId, topic, cluster, new IZkDataListener() {
                @Override
                public void handleDataChange(String s, Object o) throws Exception {
                    String data = o.toString();
                    Metadata.Offsets newOffsets = Metadata.Offsets.from(data);
                    logger.info("Kafka consumer watch: time {}", new Date(newOffsets.getTimestamp()));
                    logger.info("Kafka consumer watch: offsets {}", newOffsets.getOffsets());
                    // Here the timestamp must be strictly later than now; offsets whose time has
                    // passed are logged as overtime and ignored.
                    if(newOffsets.getTimestamp() > System.currentTimeMillis()) {
                        consumer.setOffsets(topic, newOffsets.getOffsets());
                    } else {
                        logger.warn("Kafka consumer watch: offsets data overtime");
                    }
                }

                @Override
                public void handleDataDeleted(String s) throws Exception { }
            });
        } else {
            logger.info("Kafka consumer initialization: start offsets watch");
            zookeeperHelper.addOffsetsCreateWatcher(system, groupId, topic, cluster, (s, list) -> {
                logger.info("Kafka consumer watch: offsets changed");
                // A missing or empty child list means the offsets node has not been created yet,
                // so the watch keeps waiting.
                if (list == null || list.isEmpty()) { return; }
                // A non-empty child list without "offsets" is treated as malformed metadata and
                // raises MetadataErrorException.
                if (list.contains("offsets")){
                    addOffsetsWatcher(system, groupId, topic, cluster, consumer);
                } else {
                    SnKafkaExceptionTips.metadataTip("Incorrect size of offsets metadata");
                    throw new SnKafkaClientException.MetadataErrorException("Metadata error: Incorrect size of offsets.");
                }
            });
        }
    }

    /**
     * Fallbacks for producer keys the caller did not set: full acknowledgement, no retries, string
     * key and value serializers, and the listed batching and buffer sizes.
     */
    private static final Properties defaultProducerProperties = new Properties() {{
        put("acks", "all");
        put("retries", 0);
        put("batch.size", 16384);
        put("linger.ms", 1);
        put("buffer.memory", 33554432);
        put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    }};
    /**
     * Consumer fallbacks: auto-commit every second with string key and value deserializers.
     */
    private static final Properties defaultConsumerProperties = new Properties() {{
        put("enable.auto.commit", "true");
        put("auto.commit.interval.ms", "1000");
        put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    }};

    /**
     * Mutates and returns the caller's own Properties. bootstrap.servers is dropped, since the
     * register methods resolve the broker list from cluster metadata. Each default key absent from
     * the caller's set is then added, so caller values always win over defaults.
     */
    public static Properties assembleProducerProperties(Properties properties) {
        if (properties.containsKey("bootstrap.servers")) {
            logger.info("Kafka producer initialization: (remove-disabled-customized-properties) (name) {} - (value) {}",
                    "bootstrap.servers", properties.getProperty("bootstrap.servers"));
            properties.remove("bootstrap.servers");
        }

        // Caller values are logged before defaults are merged in, so the log separates customized
        // settings from defaults.
        properties.keySet().forEach(k -> logger.info("Kafka producer initialization: (customized-properties) (name) {} - (value) {}",
                k, properties.get(k.toString())));
        defaultProducerProperties.keySet().forEach(k -> {
            String key = k.toString();
            if (!properties.containsKey(key)) {
                properties.put(key, defaultProducerProperties.get(key));
                logger.info("Kafka producer initialization: (default-properties) (name) {} - (value) {}",
                        k, properties.get(k.toString()));
            }
        });
        return properties;
    }

    /**
     * Same merge as for producers, using the consumer defaults.
     */
    public static Properties assembleConsumerProperties(Properties properties) {
        if (properties.containsKey("bootstrap.servers")) {
            logger.info("Kafka consumer initialization: (remove-disabled-customized-properties) (name) {} - (value) {}",
                    "bootstrap.servers", properties.getProperty("bootstrap.servers"));
            properties.remove("bootstrap.servers");
        }

        properties.keySet().forEach(k -> logger.info("Kafka consumer initialization: (customized-properties) (name) {} - (value) {}",
                k, properties.get(k.toString())));
        defaultConsumerProperties.keySet().forEach(k -> {
            String key = k.toString();
            if (!properties.containsKey(key)) {
                properties.put(key, defaultConsumerProperties.get(key));
                logger.info("Kafka consumer initialization: (default-properties) (name) {} - (value) {}",
                        k, properties.get(k.toString()));
            }
        });
        return properties;
    }

    /**
     * Called every minute by ConnectionChecker. When the session is not connected it asks for a
     * reconnect, and once reconnected it re-installs all watchers through initWatcher.
     */
    public static void checkConnection() {
        if (zookeeperHelper.isConnected()) {
            logger.info("Connection check pass");
            return;
        }
        zookeeperHelper.tryReConnect(() -> {
            logger.info("Connection reconnected");
            return initWatcher();
        });
    }

    private static Boolean initWatcher() {
        try {
            // nextInt(30) gives 0 to 29, so the pause is 0 to 29 seconds; a draw of 17 gives 17000
            // ms.
            long sleep = new Random().nextInt(30) * 1000L;
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            logger.warn("Fail to sleep after reconnected");
            // Restores the interrupt flag; the watchers are still re-installed afterwards.
            Thread.currentThread().interrupt();
        }
        String system = configs.getSystem();
        // Watchers are re-added for every recorded producer and consumer, and each consumer
        // re-registration also re-installs its offsets watcher.
        producers.forEach(p -> addProduceTopicWatcher(system, p.getTopic(), p.getProducer()));
        consumers.forEach(c -> addConsumeTopicWatcher(system, c.getGroupId(), c.getTopic(), c.getCluster(), c.getConsumer()));
        // The true result is handed back to tryReConnect as the reconnect callback's value.
        return true;
    }
}
