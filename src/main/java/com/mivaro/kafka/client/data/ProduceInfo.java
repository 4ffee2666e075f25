/*
 * Holds a topic name with its boxed produce flag; both are set once in the constructor, and the
 * flag may be null.
 */
package com.mivaro.kafka.client.data;

public class ProduceInfo {

    private String topic;
    private Boolean isProduceEnabled;

    public ProduceInfo(String topic, Boolean isProduceEnabled) {
        this.topic = topic;
        this.isProduceEnabled = isProduceEnabled;
    }

    public String getTopic() {
        return topic;
    }

    public Boolean getProduceEnabled() {
        return isProduceEnabled;
    }
}
