package com.mivaro.kafka.client;

import com.mivaro.kafka.client.consumer.SnKafkaConsumerFactory;
import com.mivaro.kafka.client.producer.SnKafkaProducer;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each argument through SnKafkaProducer and prints it back as received through
 * SnKafkaConsumerFactory, against the local ZooKeeper and Kafka broker.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String brokerList = LocalServers.start();
        // As the Kafka administrator: register the system, a cluster, a produce and a consume right.
        String system = "/clients/" + LocalServers.CONFIG.getProperty("system");
        // As the Kafka administrator: licence, cluster, produce right and consume right, the same
        // layout ClientTest writes.
        LocalServers.write(system, "{\"licence\": \"" + LocalServers.CONFIG.getProperty("secret") + "\"}");
        LocalServers.write("/clusters/LOCAL", "{\"brokerList\": \"" + brokerList + "\", \"version\": \"2.8.2\"}");
        LocalServers.write(system + "/produce/example", "{\"cluster\": \"LOCAL\", \"isProduceEnabled\": 1}");
        LocalServers.write(system + "/consume/example-group/example/LOCAL", "{\"isConsumeEnabled\": 1}");

        SnKafkaProducer<String, String> producer = new SnKafkaProducer<>("example");
        for (int i = 0; i < args.length; i++) {
            // Each send is awaited, so all records exist before the consumer starts.
            producer.send("key-" + i, args[i]).get(60, TimeUnit.SECONDS);
        }

        // One count per argument; an empty argument list ends the wait at once.
        CountDownLatch received = new CountDownLatch(args.length);
        Properties properties = new Properties();
        properties.put("group.id", "example-group");
        // A new group reads records sent before it started.
        properties.put("auto.offset.reset", "earliest");
        SnKafkaConsumerFactory<String, String> factory = new SnKafkaConsumerFactory<>();
        factory.setTopic("example");
        factory.setProperties(properties);
        factory.setListener((consumer, record) -> {
            System.out.printf("received topic=%s partition=%d offset=%d key=%s value=%s%n", record.getTopic(),
                    record.getPartition(), record.getOffset(), record.getKey(), record.getValue());
            received.countDown();
        });
        factory.start();
        // Exit code 1 if not all records arrive within 90 s.
        boolean all = received.await(90, TimeUnit.SECONDS);
        factory.close();
        producer.close();
        // ConnectionChecker's thread is not a daemon, so the JVM ends here.
        System.exit(all ? 0 : 1);
    }
}
