/*
 * Bundles an SnConsumer with the topic, group id and cluster it was registered under. All four
 * values are set only in the constructor, since the class has no setters and exposes them through
 * getters alone.
 */
package com.mivaro.kafka.client.data;

import com.mivaro.kafka.client.consumer.SnConsumer;

public class RegisteredConsumer {

    private SnConsumer consumer;
    private String topic;
    private String groupId;
    private String cluster;

    public RegisteredConsumer(SnConsumer consumer, String topic, String groupId, String cluster) {
        this.consumer = consumer;
        this.topic = topic;
        this.groupId = groupId;
        this.cluster = cluster;
    }

    public SnConsumer getConsumer() {
        return consumer;
    }

    public String getTopic() {
        return topic;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getCluster() {
        return cluster;
    }
}
