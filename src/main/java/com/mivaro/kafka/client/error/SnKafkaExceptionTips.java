/*
 * Writes guidance for misconfigured or unauthorized Kafka clients to the log at warn level. Every
 * public method is static and places its lines between tipHead and tipFoot, so each tip appears as
 * one banner block. No method here throws: callers log a tip and then throw or return themselves.
 * The tips cover the kafka.properties values authUrl, system and secret, auth denials, blank bean
 * attributes, Kafka configuration errors, and a topic that the common producer was not built for.
 */
package com.mivaro.kafka.client.error;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnKafkaExceptionTips {

    /**
     * Shared by all tips, so every banner line is logged under this class's name, whichever
     * producer or consumer triggered it.
     */
    private static Logger logger = LoggerFactory.getLogger(SnKafkaExceptionTips.class);

    /**
     * The blank warn line before the banner separates the tip from the surrounding log output.
     */
    private static void tipHead() {
        logger.warn("");
        logger.warn("******************************* SN KAFKA CLIENT TIP *******************************");
    }

    /**
     * Closes every banner. The trailing blank line mirrors the one that tipHead logs.
     */
    private static void tipFoot() {
        logger.warn("You can get anything you need from the wiki page(http://wiki.example/pages/viewpage.action?pageId=58236570)");
        logger.warn("*********************************************************************************************");
        logger.warn("");
    }

    /**
     * For a problem with the single property authUrl. The same three-step checklist pattern is
     * repeated for system and secret below.
     */
    public static void authTip() {
        tipHead();
        logger.warn("You have got a problem with your client property 'authUrl' in file 'kafka.properties'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure you got a properties file named 'kafka.properties' in root-class-path of your application");
        logger.warn("   2.Make sure you got a property named 'authUrl' in 'kafka.properties'");
        logger.warn("   3.Make sure value of property 'authUrl' consistent with the environment");
        tipFoot();
    }

    public static void systemTip() {
        tipHead();
        logger.warn("You have got a problem with your client property 'system' in file 'kafka.properties'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure you got a properties file named 'kafka.properties' in root-class-path of your application");
        logger.warn("   2.Make sure you got a property named 'system' in 'kafka.properties'");
        logger.warn("   3.Make sure value of property 'system' consistent with the environment");
        tipFoot();
    }

    public static void secretTip() {
        tipHead();
        logger.warn("You have got a problem with your client property 'secret' in file 'kafka.properties'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure you got a properties file named 'kafka.properties' in root-class-path of your application");
        logger.warn("   2.Make sure you got a property named 'secret' in 'kafka.properties'");
        logger.warn("   3.Make sure value of property 'secret' consistent with the environment");
        tipFoot();
    }

    /**
     * Summarizes all three required properties at once, for when the file as a whole is the
     * problem rather than one value.
     */
    public static void kafkaPropertiesTip() {
        tipHead();
        logger.warn("You have got a problem with your properties file 'kafka.properties'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure you got a properties file named 'kafka.properties' in root-class-path of your application");
        logger.warn("   2.Make sure you got these properties in 'kafka.properties':");
        logger.warn("       a.authUrl - url of auth server, format: ");
        logger.warn("       b.system  - capital abbreviation of your system in KFKADM");
        logger.warn("       c.secret  - 32bit-length licence info of your system in KFKADM");
        tipFoot();
    }

    /**
     * For a failed connection to the auth server, which the text attributes to authUrl rather than
     * to the network.
     */
    public static void connectionTip() {
        tipHead();
        logger.warn("You have got a problem with the connection to the auth server, it seems that your property 'authUrl' is incorrect");
        logger.warn("Tips:");
        logger.warn("   1.Make sure properties 'authUrl' is like 'kafkaauth(env).example'");
        logger.warn("   2.Make sure properties 'authUrl' consistent with the environment");
        tipFoot();
    }

    /**
     * The message is logged through the SLF4J placeholder, so a null value shows as the text null
     * instead of failing.
     */
    public static void metadataTip(String message) {
        tipHead();
        logger.warn("You have got a metadata problem, send the message below to administrators of Kafka for help");
        logger.warn("Message: {}", message);
        tipFoot();
    }


    /**
     * General auth denial for the system, as opposed to the produce- and consume-specific tips
     * that follow.
     */
    public static void noSystemAuthTip() {
        tipHead();
        logger.warn("You have got a auth problem of your system");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that property 'system' is configurated correctly in 'kafka.properties'");
        logger.warn("   2.Make sure that you have applied for a produce/consume auth for your system " +
                "and the administrator of Kafka has approved your application");
        tipFoot();
    }

    public static void noProduceAuthTip() {
        tipHead();
        logger.warn("You have got a produce-auth problem of your system");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that property 'system' is configurated correctly in 'kafka.properties'");
        logger.warn("   2.Make sure that attribute 'topic' is configurated correctly in SnKafkaProducer-bean definition");
        logger.warn("   3.Make sure that you have applied for a produce auth for your system " +
                "and the administrator of Kafka has approved your application");
        tipFoot();
    }

    public static void noConsumeAuthTip() {
        tipHead();
        logger.warn("You have got a consume-auth problem of your system");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that property 'system' is configurated correctly in 'kafka.properties'");
        logger.warn("   2.Make sure that attribute 'topic' is configurated correctly in SnKafkaProducer-bean definition");
        logger.warn("   3.Make sure that you have applied for a produce auth for your system " +
                "and the administrator of Kafka has approved your application");
        tipFoot();
    }

    /**
     * Differs from secretTip: this is for a secret value that does not match the running
     * environment, not for a missing property.
     */
    public static void inconsistentSecretTip() {
        tipHead();
        logger.warn("You have got a problem with the property 'secret'");
        logger.warn("Tips:");
        logger.warn("   1.Check the environment that your application is running");
        logger.warn("   2.Configurate the property 'secret' with the correct value according to the environment");
        tipFoot();
    }

    /**
     * For a consumer bean whose groupId is blank.
     */
    public static void blankGroupIdTip() {
        tipHead();
        logger.warn("You have got a problem with the attribute 'groupId'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that the attribute 'groupId' is configurated correctly in SnKafkaConsumer-bean definition");
        tipFoot();
    }

    /**
     * For a consumer bean whose topics list is blank. It also reminds the user that consuming
     * requires consume-auth for each topic.
     */
    public static void blankTopicsTip() {
        tipHead();
        logger.warn("You have got a problem with the attribute 'topics'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that the attribute 'topics' is configurated correctly in SnKafkaConsumer-bean definition");
        logger.warn("   2.Make sure that the attribute 'topics' is a list within names of topics those your want to consume");
        logger.warn("   3.Make sure that you have applied the consume-auth of those topics");
        tipFoot();
    }

    /**
     * Output is produced only for a ConfigException. Any other KafkaException passes through
     * without a log line, so callers that need a record of it must log it themselves. The message
     * is joined by concatenation, so a null message prints as null.
     */
    public static void kafkaExceptionTip(KafkaException ke) {
        String message = ke.getMessage();
        if (ke instanceof ConfigException) {
            tipHead();
            logger.warn("You have got a problem with the configuration: " + message);
            logger.warn("Tips:");
            logger.warn("   1.Make sure the configuration is set correctly");
            logger.warn("   2.You can get all producer-configs(http://kafka.apache.org/10/documentation.html#producerconfigs)");
            logger.warn("   3.You can get all consumer-configs(http://kafka.apache.org/10/documentation.html#consumerconfigs)");
            tipFoot();
        }
    }

    /**
     * Producer-side counterpart of blankTopicsTip, for the single topic attribute.
     */
    public static void blankTopicTip() {
        tipHead();
        logger.warn("You have got a problem with the attribute 'topic'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that the attribute 'topic' is configurated correctly in SnKafkaProducer-bean definition");
        tipFoot();
    }

    /**
     * Tells the user that the topics of one consumer must share a cluster, and that separate
     * consumers are needed for topics on different clusters.
     */
    public static void multiClustersTip() {
        tipHead();
        logger.warn("You have got a problem with the attribute 'topics'");
        logger.warn("Tips:");
        logger.warn("   1.Make sure that the attribute 'topics' is configurated correctly in SnKafkaConsumer-bean definition");
        logger.warn("   2.Make sure that the topics those you want to consume by one consumer are in the same one cluster");
        logger.warn("   3.If you want to consume from different clusters, please define multiple consumer");
        tipFoot();
    }

    /**
     * Names the conflicting pair: a messageProcessThreadNum above zero together with autoCommit
     * set to false.
     */
    public static void autoCommitPropertyTip() {
        tipHead();
        logger.warn("You have got a problem with the property 'autoCommit' and attribute 'messageProcessThreadNum'");
        logger.warn("Tips:");
        logger.warn("   1.You CAN NOT set 'messageProcessThreadNum' > 0 while set 'autoCommit' false");
        logger.warn("   2.If you want to commit offset by yourself, please remove the codes of api 'setMessageProcessThreadNum(num)', use default value '0'");
        logger.warn("   3.If you want to consume message with multiple threads, please remove 'autoCommit', use default value 'true'");

        tipFoot();
    }

    /**
     * Called by SnKafkaCommonProducer.send just before it throws for a topic that has no producer
     * in its map. The topic is concatenated into two of the lines.
     */
    public static void cannotProduceTip(String topic) {
        tipHead();
        logger.warn("You have got a problem with message-producing of topic: " + topic);
        logger.warn("Tips:");
        logger.warn("   1.Make sure attribute 'topics' of SnKafkaCommonProducer is not empty");
        logger.warn("   2.Make sure attributa 'topics' contains '" + topic + "'");
        tipFoot();
    }
}
