/*
 * Loads the client's settings from a classpath properties file once, in the constructor, and
 * exposes them through getters. The auth-server address keeps its built-in default unless the file
 * overrides it, and the digest auth info is optional. The system and secret values must be
 * non-blank. A missing file, a load failure or a blank required value prints a tip and throws
 * IncorrectPropertyException.
 */
package com.mivaro.kafka.client.common;

import com.mivaro.kafka.client.error.SnKafkaClientException;
import com.mivaro.kafka.client.error.SnKafkaExceptionTips;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigs {

    private static Logger logger = LoggerFactory.getLogger(ClientConfigs.class);

    // 权限服务器的地址,可以修改为多写,使用英文逗号隔开
    private String authUrl = "10.237.54.10:2181,10.237.54.11:2181,10.237.54.12:2181";
    // 系统名称
    private String system;
    // 密钥
    private String secret;
    // 权限服务器的digest认证信息(user:password),可不填
    private String authInfo;

    /**
     * fileName is resolved by Class.getResourceAsStream, so a leading slash, as in
     * "/kafka.properties", looks from the classpath root; the error messages name kafka.properties
     * whatever is passed.
     */
    public ClientConfigs(String fileName) throws SnKafkaClientException {
        Properties properties = new Properties();

        InputStream inputStream = ClientConfigs.class.getResourceAsStream(fileName);
        if (inputStream == null) {
            SnKafkaExceptionTips.kafkaPropertiesTip();
            throw new SnKafkaClientException.IncorrectPropertyException(
                    "Incorrect property: Missing properties file 'kafka.properties'.");
        }

        try {
            properties.load(inputStream);
        } catch (Exception e) {
            throw new SnKafkaClientException.IncorrectPropertyException(
                    "Incorrect property: Failed to load properties file 'kafka.properties'.");
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                logger.warn("Failed to close stream of properties file: 'kafka.properties'.");
            }
        }

        // The field's initial value serves as the fallback when the file has no authUrl key.
        this.authUrl = properties.getProperty("authUrl", authUrl);
        logger.info("Kafka client config: (authUrl) {}", authUrl);
        // May be null when the key is absent; no check is made here.
        this.authInfo = properties.getProperty("authInfo");

        this.system = properties.getProperty("system");
        if (StringUtils.isBlank(system)) {
            SnKafkaExceptionTips.systemTip();
            throw new SnKafkaClientException.IncorrectPropertyException("Incorrect property: Property 'system' CAN NOT be BLANK.");
        }
        logger.info("Kafka client config: (system) {}", system);

        this.secret = properties.getProperty("secret");
        if (StringUtils.isBlank(secret)) {
            SnKafkaExceptionTips.secretTip();
            throw new SnKafkaClientException.IncorrectPropertyException("Incorrect property: Property 'secret' CAN NOT be BLANK.");
        }
        // The secret value itself is never written to the log, only a mask.
        logger.info("Kafka client config: (secret) ******");
    }

    public String getAuthUrl() { return authUrl; }

    public String getSystem() { return system; }

    public String getSecret() { return secret; }

    public String getAuthInfo() { return authInfo; }
}
