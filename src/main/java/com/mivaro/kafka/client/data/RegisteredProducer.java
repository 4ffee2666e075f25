/*
 * Pairs an SnProducer with the topic it was registered for; both are fixed at construction and
 * only read afterwards.
 */
package com.mivaro.kafka.client.data;

import com.mivaro.kafka.client.producer.SnProducer;

public class RegisteredProducer {

    private SnProducer producer;
    private String topic;

    public RegisteredProducer(SnProducer producer, String topic) {
        this.producer = producer;
        this.topic = topic;
    }

    public SnProducer getProducer() {
        return producer;
    }

    public String getTopic() {
        return topic;
    }
}
