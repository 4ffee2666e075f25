/*
 * Routes messages by topic to one SnKafkaProducer per topic, all built from the same Properties in
 * the constructor. send looks up the producer for the topic, builds a record with an optional
 * messageId header and passes it on. Topics not given at construction are refused with a logged
 * tip and a ClientErrorException. close closes each producer held in the map.
 */
package com.mivaro.kafka.client.producer;

import com.mivaro.kafka.client.error.SnKafkaClientException;
import com.mivaro.kafka.client.error.SnKafkaExceptionTips;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class description: 一类 producer 负责发一类 topic
 */
public class SnKafkaCommonProducer<K, V> {

    private static Logger logger = LoggerFactory.getLogger(SnKafkaCommonProducer.class);

    /**
     * Synchronized so that lookups from sending threads are guarded; it is filled only in the
     * constructor. A repeated topic in the list builds another producer, which replaces the
     * earlier map entry.
     */
    private final Map<String, SnKafkaProducer<K, V>> producerMap =
            Collections.synchronizedMap(new HashMap<>());

    public SnKafkaCommonProducer(List<String> topics, Properties properties) {
        // Null or empty topics leave the map empty. The object is still created, but every send
        // then throws and close does nothing.
        if (null == topics || topics.isEmpty()) {
            logger.error("Blank topics of SnKafkaCommonProducer");
            return;
        }
        topics.forEach(topic -> {
            producerMap.put(topic, new SnKafkaProducer<>(topic, properties));
        });
        logger.info("Kafka common producer client initialled");
    }

    public SnKafkaCommonProducer(List<String> topics) {
        this(topics, new Properties());
    }

    /**
     * Both shorter overloads pass null for what they omit, so the record gets no messageId header
     * and no caller headers.
     */
    public void send(String topic, K key, V value) {
        this.send(topic, null, key, value, null);
    }

    public void send(String topic, String messageId, K key, V value) {
        this.send(topic, messageId, key, value, null);
    }

    public void send(String topic, String messageId, K key, V value, Iterable<Header> headers) {
        if (producerMap.containsKey(topic)) {
            // A null partition lets the Kafka partitioner choose. No callback is passed, so the
            // result is only visible through the producer's returned future. A message id travels
            // as the header "messageId".
            ProducerRecord<K, V> record = new ProducerRecord<>(topic, null, key, value, headers);
            if (messageId != null) {
                record.headers().add("messageId", messageId.getBytes(StandardCharsets.UTF_8));
            }
            // The returned future is dropped. If the producer has not been enabled, its send
            // returns an already completed future and the message is not sent.
            producerMap.get(topic).send(record, null);
        } else {
            SnKafkaExceptionTips.cannotProduceTip(topic);
            throw new SnKafkaClientException.ClientErrorException("CAN NOT send message to topic: " + topic);
        }
    }

    /**
     * Returns null for any topic not given at construction.
     */
    public SnKafkaProducer<K, V> getProducer(String topic) {
        return producerMap.get(topic);
    }

    /**
     * Closes every per-topic producer.
     */
    public void close() {
        producerMap.values().forEach(SnKafkaProducer::close);
    }
}
