package com.mivaro.kafka.client.error;

/**
 * Unchecked exception; the message is held only in this class's own field.
 */
public class KafkaClientException extends RuntimeException {

    private String message;

    public KafkaClientException(String message) {
        this.message = message;
    }

}
