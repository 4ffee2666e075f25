/*
 * Contract for a one-topic producer: init supplies the brokers, and enableProduce switches sending
 * on or off.
 */
package com.mivaro.kafka.client.producer;

import com.mivaro.kafka.client.data.ProduceInfo;

public interface SnProducer {

    String getTopic();

    void enableProduce(final ProduceInfo produceInfo);

    void init(final String brokerList);
}
