/*
 * Carries one consumed record's topic, partition, offset, timestamp, headers, key and value;
 * Lombok generates the accessors and an all-fields constructor.
 */
package com.mivaro.kafka.client.consumer;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.kafka.common.header.Headers;

/**
 * One consumed record as handed to KafkaMessageListener.onMessage.
 */
@Data
@AllArgsConstructor
public class MessageRecord<K, V> {
    private String topic;
    private int partition;
    private long offset;
    private long timestamp;
    private Headers headers;
    private K key;
    private V value;
}
