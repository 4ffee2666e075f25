/*
 * Builds and starts a single-topic SnKafkaConsumer from a topic, a listener and properties
 * supplied through setters, and closes it on destruction.
 */
package com.mivaro.kafka.client.consumer;

import com.mivaro.kafka.client.error.SnKafkaClientException;

import java.util.Collections;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;

public class SnKafkaConsumerFactory<K,V> {
    
    private String topic;
    
    private KafkaMessageListener<K,V> listener;
    
    private Properties properties;
    
    private SnKafkaConsumer<K,V> consumer;
    
    /**
     * Checks that the topic is not blank and the listener is not null, then builds, wires and
     * starts the consumer. The properties are passed as given.
     */
    @PostConstruct
    public void start() {
        if (StringUtils.isBlank(topic)) {
            throw new SnKafkaClientException.IncorrectPropertyException("attribute 'topic' of SnKafkaConsumerFactory is blank");
        }
        if (listener == null) {
            throw new SnKafkaClientException.IncorrectPropertyException("attribute 'listener' of SnKafkaConsumerFactory is null");
        }
        consumer = new SnKafkaConsumer<>(Collections.singletonList(topic), properties);
        consumer.setListener(listener);
        consumer.start();
    }
    
    /**
     * Delegates to the consumer's default close, which uses a 30-second client timeout.
     */
    @PreDestroy
    public void close() {
        consumer.close();
    }
    
    public void setTopic(String topic) {
        this.topic = topic;
    }
    
    public void setListener(KafkaMessageListener<K,V> listener) {
        this.listener = listener;
    }
    
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

}
