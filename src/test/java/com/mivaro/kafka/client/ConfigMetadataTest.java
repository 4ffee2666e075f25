/*
 * Checks that ClientConfigs reads authUrl from a properties resource and rejects a missing file or
 * a blank secret, and that each Metadata node parser rejects JSON without its required field with
 * MetadataErrorException.
 */
package com.mivaro.kafka.client;

import com.mivaro.kafka.client.common.ClientConfigs;
import com.mivaro.kafka.client.data.Metadata;
import com.mivaro.kafka.client.error.SnKafkaClientException.IncorrectPropertyException;
import com.mivaro.kafka.client.error.SnKafkaClientException.MetadataErrorException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ConfigMetadataTest {

    @Test
    public void configReadsAuthUrlAndRefusesMissingFileOrBlankSecret() {
        // Same resource LocalServers loads; its authUrl port is where the local ZooKeeper listens.
        assertEquals("127.0.0.1:21810", new ClientConfigs("/kafka.properties").getAuthUrl());
        assertThrows(IncorrectPropertyException.class, () -> new ClientConfigs("/missing.properties"));
        assertThrows(IncorrectPropertyException.class, () -> new ClientConfigs("/blank-secret.properties"));
    }

    @Test
    public void nodeWithoutItsRequiredFieldIsMetadataError() {
        assertThrows(MetadataErrorException.class, () -> Metadata.ProduceTopic.from("{\"isProduceEnabled\": 1}"));
        // isPROD is not the isConsumeEnabled flag, so the consume node lacks its flag.
        assertThrows(MetadataErrorException.class, () -> Metadata.ConsumeTopic.from("{\"isPROD\": 0}"));
        assertThrows(MetadataErrorException.class, () -> Metadata.Cluster.from("{\"version\": \"2.8.2\"}"));
        assertThrows(MetadataErrorException.class, () -> Metadata.Offsets.from("{\"offsets\": {\"0\": 1}}"));
        // Offsets keys must be partition numbers; p0 is not one.
        assertThrows(MetadataErrorException.class,
                () -> Metadata.Offsets.from("{\"timestamp\": 1, \"offsets\": {\"p0\": 1}}"));
    }
}
