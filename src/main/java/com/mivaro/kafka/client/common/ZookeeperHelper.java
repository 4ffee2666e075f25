/*
 * Reads client permissions and Kafka metadata from ZooKeeper through one shared ZkClient, and
 * registers watchers on the same nodes. Paths sit under /clients/{system} (licence JSON,
 * produce/{topic}, consume/{groupId}/{topic}/{cluster} and its offsets child) or under
 * /clusters/{cluster}. Most fetch methods turn a missing node into NoAuthException or
 * MetadataErrorException. fetchOffsets instead returns null. The client is connected in the
 * constructor and used by every method until close.
 */
package com.mivaro.kafka.client.common;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mivaro.kafka.client.data.Metadata;
import com.mivaro.kafka.client.error.SnKafkaClientException;
import com.mivaro.kafka.client.error.SnKafkaExceptionTips;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperHelper {

    private static Logger logger = LoggerFactory.getLogger(ZookeeperHelper.class);

    /**
     * Built once in the constructor and never replaced, so any call after close reaches a closed
     * client.
     */
    private ZkClient client;

    /**
     * The serializer reads this field on each call, so node bytes are encoded and decoded with
     * whatever value it holds at that moment.
     */
    private String charset = "UTF-8";

    /**
     * Both timeouts are in milliseconds (15 * 1000 = 15000) and are passed straight to ZkClient,
     * so construction may wait up to the connection timeout before failing.
     */
    private int defaultSessionTimeout = 15 * 1000;

    private int defaultConnectionTimeout = 15 * 1000;

    private String auth;

    /**
     * Any failure while building the client or adding auth is shown as the connection tip, then
     * rethrown as ClientErrorException naming the connection string; the original exception is not
     * attached.
     */
    public ZookeeperHelper (String connectionString, String auth) {
        this.auth = auth;

        try {
            // node data is stored as plain strings in the configured charset
            client = new ZkClient(connectionString, defaultSessionTimeout, defaultConnectionTimeout, new ZkSerializer() {
                @Override
                public byte[] serialize(Object o) throws ZkMarshallingError {
                    try {
                        // String.valueOf turns null into the text "null", so a null value is
                        // written as those four bytes rather than failing.
                        return String.valueOf(o).getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        throw new ZkMarshallingError("Wrong Charset:" + charset);
                    }
                }

                @Override
                public Object deserialize(byte[] bytes) throws ZkMarshallingError {
                    try {
                        return new String(bytes, charset);
                    } catch (UnsupportedEncodingException e) {
                        throw new ZkMarshallingError("Wrong Charset:" + charset);
                    }
                }
            });
            // Digest credentials from kafka.properties, when given, are added right after the
            // client is built, so the reads and watches that follow can pass node ACLs.
            if (StringUtils.isNotBlank(auth)) {
                // getBytes() here uses the platform default charset, not the charset field.
                client.addAuthInfo("digest", auth.getBytes());
            }
            logger.info("Start connection checker");
        } catch (Exception e) {
            SnKafkaExceptionTips.connectionTip();
            throw new SnKafkaClientException.ClientErrorException("Unable to connect to the kafka auth servers: " + connectionString);
        }

    }

    public void close() {
        client.close();
    }

    /**
     * Reads /clients/{system} and returns its licence field. A missing node means the system has
     * no auth. Unparsable data, a null parse result or a blank licence are all reported as
     * metadata errors.
     */
    public String fetchLicence(String system) {
        try {
            String data = client.readData("/clients/" + system);
            JSONObject json = JSONObject.parseObject(data);
            if (json == null) {
                throw new SnKafkaClientException.MetadataErrorException(
                        "Metadata error: Incorrect format of licence.");
            }
            String licence = json.getString("licence");
            if (StringUtils.isBlank(licence)) {
                SnKafkaExceptionTips.metadataTip("Incorrect format of licence of " + system);
                throw new SnKafkaClientException.MetadataErrorException("Metadata error: Blank licence.");
            }
            return licence;
        } catch (ZkNoNodeException e) {
            SnKafkaExceptionTips.noSystemAuthTip();
            throw new SnKafkaClientException.NoAuthException("No auth: system(" + system + ") has no auth ");
        } catch (JSONException e) {
            SnKafkaExceptionTips.metadataTip("Incorrect format of system metadata of " + system);
            throw new SnKafkaClientException.MetadataErrorException("Metadata error: Incorrect format of licence.");
        }
    }



    /**
     * Watches the node that fetchConsumeTopic reads. For example, system s, group g, topic t and
     * cluster c give /clients/s/consume/g/t/c.
     */
    public void addConsumeTopicWatcher(String system, String groupId, String topic, String cluster, IZkDataListener iZkDataListener) {
        client.subscribeDataChanges("/clients/" + system + "/consume/" + groupId + "/" + topic + "/" + cluster, iZkDataListener);
    }

    public void addProduceTopicWatcher(String system, String topic, IZkDataListener iZkDataListener) {
        client.subscribeDataChanges("/clients/" + system + "/produce/" + topic, iZkDataListener);
    }
    /**
     * Data watch on the offsets child that fetchOffsets and isOffsetsExist read.
     */
    public void addOffsetsWatcher(final String system, String groupId, String topic, String cluster, IZkDataListener iZkDataListener){
        client.subscribeDataChanges("/clients/" + system + "/consume/" + groupId + "/" + topic + "/" + cluster + "/offsets", iZkDataListener);
    }
    /**
     * Child watch on the cluster node, the parent of offsets, so the listener hears when the
     * offsets child is created or removed.
     */
    public void addOffsetsCreateWatcher(final String system, String groupId, String topic, String cluster, IZkChildListener iZkChildListener){
        client.subscribeChildChanges("/clients/" + system + "/consume/" + groupId + "/" + topic + "/" + cluster, iZkChildListener);
    }

    public void addStateWatcher(IZkStateListener iZkStateListener) {
        client.subscribeStateChanges(iZkStateListener);
    }

    /**
     * A missing node means the system has no produce permission. A SnKafkaClientException thrown
     * while parsing is logged, shown as a tip and rethrown unchanged.
     */
    public Metadata.ProduceTopic fetchProduceTopic(String system, String topic) {

        try {
            String data = client.readData("/clients/" + system + "/produce/" + topic);
            return Metadata.ProduceTopic.from(data);
        } catch (ZkNoNodeException e) {
            SnKafkaExceptionTips.noProduceAuthTip();
            throw new SnKafkaClientException.NoAuthException("No auth: CAN NOT produce message to topic: " + topic);
        } catch (SnKafkaClientException skce) {
            logger.error("Failed to format metadata of produce-topic: {}", topic);
            SnKafkaExceptionTips.metadataTip("Incorrect format of produce-topic metadata of " + system +" for topic: " + topic);
            throw skce;
        }
    }

    /**
     * Each child name is a cluster segment that fits the path used by fetchConsumeTopic and the
     * offsets methods.
     */
    public List<String> fetchConsumeClusters(String system, String groupId, String topic) {

        try {
            return client.getChildren("/clients/" + system + "/consume/" + groupId + "/" + topic);
        } catch (ZkNoNodeException e) {
            SnKafkaExceptionTips.noConsumeAuthTip();
            throw new SnKafkaClientException.NoAuthException("No auth: CAN NOT consume message from topic: " + topic);
        }
    }

    /**
     * Unlike the other missing-node cases, no tip is shown before NoAuthException is thrown.
     */
    public Metadata.ConsumeTopic fetchConsumeTopic(String system, String groupId, String topic, String cluster) {
        try {
            String data = client.readData("/clients/" + system + "/consume/" + groupId + "/" + topic + "/" + cluster);
            return Metadata.ConsumeTopic.from(data);
        } catch (ZkNoNodeException e) {
            throw new SnKafkaClientException.NoAuthException("No auth: CAN NOT consume message from topic: " + topic);
        }
    }
    /**
     * Cluster metadata is keyed only by cluster name, outside any /clients/{system} subtree.
     */
    public Metadata.Cluster fetchCluster(String cluster) {

        try {
            String data = client.readData("/clusters/" + cluster);
            return Metadata.Cluster.from(data);
        } catch (ZkNoNodeException e) {
            SnKafkaExceptionTips.metadataTip("CAN NOT find metadata of cluster: " + cluster);
            throw new SnKafkaClientException.MetadataErrorException("Metadata error: CAN NOT find metadata of cluster: " + cluster);
        } catch (JSONException je) {
            SnKafkaExceptionTips.metadataTip("Invalid cluster metadata of  " + cluster);
            throw new SnKafkaClientException.MetadataErrorException("Invalid cluster metadata of  " + cluster);
        }
    }

    // returns null when no offsets node exists
    public Metadata.Offsets fetchOffsets(String system, String groupId, String topic, String cluster) {

        // A parse failure is still an error; only absence is read as nothing to reset.
        try {
            String data = client.readData("/clients/" + system + "/consume/" + groupId + "/" + topic + "/" + cluster + "/offsets");
            return Metadata.Offsets.from(data);
        } catch (ZkNoNodeException e) {
            logger.info("No offsets data for topic: " + topic + ", no reset operation.");
            return null;
        }catch (JSONException je) {
            String message = "Invalid offsets metadata of topic: " + topic + " with groupId: " + groupId + " of " + system;
            SnKafkaExceptionTips.metadataTip(message);
            throw new SnKafkaClientException.MetadataErrorException(message);
        }
    }

    public boolean isConnected() {
        // Goes beyond the client reference: it asks the server whether /clients exists, so it
        // needs a working session. Without one it answers false at once, as exists would wait for
        // the reconnect.
        return client != null && client.waitUntilConnected(0, TimeUnit.MILLISECONDS) && client.exists("/clients");
    }

    /**
     * Runs the callable through ZkClient's retryUntilConnected, which repeats it across connection
     * loss; the callable's result is dropped.
     */
    public void tryReConnect(Callable<Boolean> callable) {
        client.retryUntilConnected(callable);
    }

    /**
     * Any exception, including a lost connection, yields false, so false does not prove the node
     * is absent.
     */
    public Boolean isOffsetsExist(String system, String groupId, String topic, String cluster) {
        try {
            String path = "/clients/" + system + "/consume/" + groupId + "/" + topic + "/" + cluster + "/offsets";
            return client.exists(path);
        } catch (Exception e) {
            return false;
        }

    }
}
