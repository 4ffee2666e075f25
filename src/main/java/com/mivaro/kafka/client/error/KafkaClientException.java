package com.mivaro.kafka.client.error;

/**
 * Unchecked exception; the message is passed on to RuntimeException as well.
 */
public class KafkaClientException extends RuntimeException {

    private String message;

    public KafkaClientException(String message) {
        super(message);
        this.message = message;
    }

}
