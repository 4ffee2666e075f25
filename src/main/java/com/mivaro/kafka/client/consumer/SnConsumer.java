/*
 * Contract for a consumer: it exposes its group, topics and cluster, takes a broker list in init,
 * starts consuming from a ConsumeInfo, and accepts offsets keyed by Integer for a topic.
 */
package com.mivaro.kafka.client.consumer;

import com.mivaro.kafka.client.data.ConsumeInfo;

import java.util.List;
import java.util.Map;

public interface SnConsumer {

    String getGroupId();
    List<String> getTopics();
    String getCluster();
    void init(String brokerList);
    void enableConsume(ConsumeInfo consumeInfo) throws Exception;
    void setOffsets(String topic, Map<Integer, Long> offsets);
}
