/*
 * Callback that receives a consumed record together with the consumer that delivered it.
 */
package com.mivaro.kafka.client.consumer;

public interface KafkaMessageListener<K, V> {

    void onMessage(SnKafkaConsumer<K, V> consumer, MessageRecord<K, V> record);
}
