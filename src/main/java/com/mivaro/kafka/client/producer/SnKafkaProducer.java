/*
 * Wraps a Kafka producer bound to one topic and adds a produce gate. The constructor assembles the
 * properties and registers the instance with ClientHelper. init(brokerList) then builds the
 * KafkaProducer once, and enableProduce switches the canProduce flag that every send overload
 * checks. Until that flag is on, sends return a completed future holding null instead of sending.
 * The transaction, flush, metrics, partitionsFor and close calls pass straight to the underlying
 * producer and need init to have run first.
 */
package com.mivaro.kafka.client.producer;

import com.mivaro.kafka.client.common.ClientHelper;
import com.mivaro.kafka.client.data.ProduceInfo;
import com.mivaro.kafka.client.error.SnKafkaClientException;
import com.mivaro.kafka.client.error.SnKafkaExceptionTips;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.ProducerFencedException;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnKafkaProducer<K, V> implements SnProducer {

    private static Logger logger = LoggerFactory.getLogger(SnKafkaProducer.class);

    /**
     * Sets the destination of the convenience sends. A ProducerRecord passed in directly keeps its
     * own topic.
     */
    private String topic;
    private Properties properties;
    private Producer<K, V> underlying;
    /**
     * Starts false, so nothing reaches Kafka until enableProduce is called with an enabled
     * ProduceInfo. It is atomic so that a change is seen by threads that are sending.
     */
    private AtomicBoolean canProduce = new AtomicBoolean(false);

    public SnKafkaProducer(String topic) {
        this(topic, new Properties());
    }

    public SnKafkaProducer(String topic, Properties properties) {
        logger.info("Kafka producer initialization: begin");
        this.topic = topic;
        // The assembled properties are kept here and later receive bootstrap.servers in init.
        this.properties = ClientHelper.assembleProducerProperties(properties);

        // Registration failures are logged and rethrown, so no producer without a client is
        // handed out.
        try {
            logger.info("Kafka producer initialization: register producer");
            ClientHelper.registerProducer(this);
        } catch (Exception e) {
            logger.error("Failed to initial kafka producer", e);
            throw e;
        }
        logger.info("Kafka producer initialization: completed");
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public void enableProduce(ProduceInfo info) {
        // Enabling before init is refused, so the flag can only turn true once underlying exists.
        if (null == underlying) {
            throw new SnKafkaClientException.ClientErrorException("Kafka producer: the producer has NOT be initialled");
        }
        logger.info("Kafka producer: change produce state {}", (info.getProduceEnabled() ? "running" : "stop"));
        canProduce.set(info.getProduceEnabled());
    }


    /**
     * Only the first successful call builds the client. A later call logs a warning and keeps the
     * earlier broker list.
     */
    @Override
    public void init(String brokerList) {
        if (null == underlying) {
            try {
                properties.setProperty("bootstrap.servers", brokerList);

                underlying = new KafkaProducer<>(properties);

                logger.info("Kafka producer initialled");
            }
            catch (KafkaException ke) {
                SnKafkaExceptionTips.kafkaExceptionTip(ke);
                throw new SnKafkaClientException.ClientErrorException("Failed to build kafka producer client");
            }
        } else {
            logger.warn("Kafka producer already initialled");
        }
    }

    public Future<RecordMetadata> send(K key, V value) {
        return send(new ProducerRecord<>(topic, key, value));
    }

    /**
     * An explicit partition bypasses the partitioner, and a null partition lets the partitioner
     * choose.
     */
    public Future<RecordMetadata> send(Integer partition, K key, V value) {
        return send(new ProducerRecord<>(topic, partition, key, value));
    }

    /**
     * The partition stays null so the partitioner chooses; only the record timestamp is set.
     */
    public Future<RecordMetadata> send(Long timestamp, K key, V value) {
        return send(new ProducerRecord<>(topic, null, timestamp, key, value));
    }

    /**
     * Partition and timestamp are both null, so the producer decides both.
     */
    public Future<RecordMetadata> send(K key, V value, Iterable<Header> headers) {
        return send(new ProducerRecord<>(topic, null, null, key, value, headers));
    }

    /**
     * The transaction calls reach the KafkaProducer unchanged and do not check canProduce.
     */
    public void initTransactions() {
        underlying.initTransactions();
    }

    public void beginTransaction() throws ProducerFencedException {
        underlying.beginTransaction();
    }

    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, String consumerGroupId) throws ProducerFencedException {
        underlying.sendOffsetsToTransaction(offsets, consumerGroupId);
    }

    public void commitTransaction() throws ProducerFencedException {
        underlying.commitTransaction();
    }

    public void abortTransaction() throws ProducerFencedException {
        underlying.abortTransaction();
    }

    public Future<RecordMetadata> send(ProducerRecord<K, V> producerRecord) {
        return send(producerRecord, null);
    }

    /**
     * When the gate is off, the callback is never invoked and the future's get returns null rather
     * than RecordMetadata, so callers must allow a null result.
     */
    public Future<RecordMetadata> send(ProducerRecord<K, V> producerRecord, Callback callback) {
        if (canProduce.get()) {
            return underlying.send(producerRecord, callback);
        } else {
            logger.warn("CAN NOT produce message until you get produce-auth");
            return CompletableFuture.completedFuture(null);
        }
    }

    public void flush() {
        underlying.flush();
    }

    public List<PartitionInfo> partitionsFor(String topic) {
        return underlying.partitionsFor(topic);
    }

    public Map<MetricName, ? extends Metric> metrics() {
        return underlying.metrics();
    }

    /**
     * Both close variants assume that init has built underlying.
     */
    public void close() {
        underlying.close();
    }

    public void close(long timeout, TimeUnit timeUnit) {
        underlying.close(timeout, timeUnit);
    }
}
