/*
 * Unchecked exception that carries a Code category beside its message. Each nested subclass fixes
 * one category, and the one-argument constructor uses NONE. MetadataErrorException is the only one
 * that changes getMessage, adding advice to contact the Kafka administrator.
 */
package com.mivaro.kafka.client.error;

public class SnKafkaClientException extends RuntimeException {

    /**
     * Categories for the exception. Each constant keeps the string passed to its constructor.
     */
    public enum Code {
        NONE(""),
        METADATAERROR(""),
        INCORRECTPROPERTY(""),
        ASSERT(""),
        NOAUTH(""),
        CLIENTERROR("");

        Code(String code) {
            this.code = code;
        }
        private final String code;
    }

    /**
     * Set once by the constructor. Callers usually choose it by throwing one of the nested
     * subclasses below.
     */
    private Code code;

    public SnKafkaClientException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public SnKafkaClientException(String message) {
        this(Code.NONE, message);
    }

    public static class MetadataErrorException extends SnKafkaClientException {
        public MetadataErrorException(String message) {
            super(Code.METADATAERROR, message);
        }

        /**
         * Prefixes the advice to the message, so any log or caller that prints getMessage sees it.
         * By default, Throwable's getLocalizedMessage and toString also go through this method.
         */
        @Override
        public String getMessage() {
            return "When you see this message, please ask Kafka administrator for help. Message: " + super.getMessage();
        }
    }

    public static class IncorrectPropertyException extends SnKafkaClientException {
        public IncorrectPropertyException(String message) {
            super(Code.INCORRECTPROPERTY, message);
        }
    }

    public static class NoAuthException extends SnKafkaClientException {
        public NoAuthException(String message) {
            super(Code.NOAUTH, message);
        }
    }

    public static class AssertException extends SnKafkaClientException {
        public AssertException(String message) {
            super(Code.ASSERT, message);
        }
    }

    public static class ClientErrorException extends SnKafkaClientException {
        public ClientErrorException(String message) {
            super(Code.CLIENTERROR, message);
        }
    }
}
