/*
 * Holds a topic name with its boxed consume flag; both are set once in the constructor, and the
 * flag may be null.
 */
package com.mivaro.kafka.client.data;

public class ConsumeInfo {

    private String topic;
    private Boolean isConsumeEnabled;

    public ConsumeInfo(String topic, Boolean isConsumeEnabled) {
        this.topic = topic;
        this.isConsumeEnabled = isConsumeEnabled;
    }

    public String getTopic() {
        return topic;
    }

    public Boolean getConsumeEnabled() {
        return isConsumeEnabled;
    }
}
