/*
 * Turns JSON metadata strings into typed holders: produce-topic settings, consume-topic settings,
 * cluster connection details and an offsets snapshot. Each holder's static from() parses with
 * fastjson, checks its required fields through AssertUtil, and builds the result with the Lombok
 * all-args constructor. Any failure inside from() surfaces as a MetadataErrorException carrying a
 * per-type format message. Lombok @Data supplies the accessors, equals and hashCode.
 */
package com.mivaro.kafka.client.data;

import com.alibaba.fastjson.JSONObject;
import com.mivaro.kafka.client.common.AssertUtil;
import com.mivaro.kafka.client.error.SnKafkaClientException.MetadataErrorException;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

public class Metadata {

    /**
     * <p> 解析时忽略isPROD和isIS字段，仅保留isProduceEnabled
     * <pre>
     * {
     *    "test_p": {
     *        "cluster": "DEFAULT",
     *        "isPROD": 0,
     *        "isIS": 0,
     *        "isProduceEnabled": 1
     *    }
     * }
     * </pre>
     */
    @Data
    @AllArgsConstructor
    public static class ProduceTopic {
        private String cluster;
        private Boolean isProduceEnabled;

        /**
         * Both cluster and isProduceEnabled are required. A numeric 1 or 0, as in the example, is
         * read by getBoolean as true or false.
         */
        public static ProduceTopic from(String data) {
            try {
                JSONObject json = JSONObject.parseObject(data);
                AssertUtil.assertNotNull(json, new MetadataErrorException("Metadata error: EMPTY metadata."));
                String cluster = json.getString("cluster");
                Boolean isProduceEnabled = json.getBoolean("isProduceEnabled");
                AssertUtil.assertNotBlank(cluster, new MetadataErrorException("Metadata error: BLANK 'cluster'."));
                AssertUtil.assertNotNull(isProduceEnabled, new MetadataErrorException("Metadata error: BLANK 'isProduceEnabled'."));

                return new ProduceTopic(cluster, isProduceEnabled);
            } catch (Exception e) {
                // Any Exception raised in the try, whether from parsing or a failed check, is
                // replaced here by this single message, so the more specific assertion messages
                // above do not reach the caller.
                throw new MetadataErrorException("Metadata error: Incorrect format of produce topic.");
            }
        }
    }

    /**
     * <p> 解析时忽略isPROD和isIS字段，仅保留isConsumeEnabled
     * <pre>
     * {
     *    "test-consume": {
     *        "isPROD": 0,
     *        "isIS": 0,
     *        "isConsumeEnabled": 1
     *    }
     * }
     * </pre>
     */
    @Data
    @AllArgsConstructor
    public static class ConsumeTopic {
        private Boolean isConsumeEnabled;

        /**
         * Only isConsumeEnabled is read and required, so unlike a produce topic this record
         * carries no cluster.
         */
        public static ConsumeTopic from(String data) {
            try {
                JSONObject json = JSONObject.parseObject(data);
                AssertUtil.assertNotNull(json, new MetadataErrorException("Metadata error: EMPTY metadata."));
                Boolean isConsumeEnabled = json.getBoolean("isConsumeEnabled");
                AssertUtil.assertNotNull(isConsumeEnabled, new MetadataErrorException("Metadata error: BLANK 'isConsumeEnabled'."));

                return new ConsumeTopic(isConsumeEnabled);
            } catch (Exception e) {
                throw new MetadataErrorException("Metadata error: Incorrect format of consume topic.");
            }
        }
    }

    /**
     * <pre>
     * {
     *    "DEFAULT": {
     *        "brokerList": "10.27.8.219:9092",
     *        "version": "0.8.2.1"
     *    },
     *    "DEFAULT-CONSUME": {
     *        "brokerList": "10.27.8.220:9092",
     *        "version": "0.8.2.1"
     *    }
     * }
     * </pre>
     */
    @Data
    @AllArgsConstructor
    public static class Cluster {
        private String brokerList;
        private String version;

        /**
         * brokerList must be non-blank, while version is passed through unchecked and may be null.
         */
        public static Cluster from(String data) {
            try {
                JSONObject json = JSONObject.parseObject(data);
                AssertUtil.assertNotNull(json, new MetadataErrorException("Metadata error: EMPTY metadata."));
                String brokerList = json.getString("brokerList");
                AssertUtil.assertNotBlank(brokerList, new MetadataErrorException("Metadata error: BLANK 'brokerList'."));

                return new Cluster(brokerList, json.getString("version"));
            } catch (Exception e) {
                throw new MetadataErrorException("Metadata error: Incorrect format of cluster.");
            }
        }
    }

    /**
     * <pre>
     * {
     *     "timestamp":1556267925564,
     *     "offsets":{
     *     	0:18105, 1:18105, 2:18104, 3:18104, 4:18103, 5:18104,
     *     	6:18103, 7:18103, 8:18104, 9:18103, 10:18103, 11:18103
     *     }
     * }
     * </pre>
     */
    @Data
    @AllArgsConstructor
    public static class Offsets {
        private Long timestamp;
        private Map<Integer, Long> offsets;

        public static Offsets from(String data) {
            try {
                // There is no explicit null check here; a null parse result fails at getLong and
                // ends up in the catch below.
                JSONObject json = JSONObject.parseObject(data);

                Long timestamp = json.getLong("timestamp");
                AssertUtil.assertNotNull(timestamp, new MetadataErrorException("Metadata error: Incorrect timestamp."));

                Map<Integer, Long> offsets = new HashMap<>();
                // JSON keys arrive as strings and are converted to Integer, with each value
                // converted through its text to Long. For example, "3":18104 becomes key 3 with
                // value 18104L. A non-numeric key or value, or a missing offsets object, throws
                // and is rethrown as the format error.
                json.getJSONObject("offsets").forEach((k, v) -> offsets.put(Integer.valueOf(k), Long.valueOf(v.toString())));

                return new Offsets(timestamp, offsets);
            } catch (Exception e) {
                throw new MetadataErrorException("Metadata error: Incorrect format of offsets data.");
            }
        }
    }

    /**
     * Holds only a licence string with Lombok-generated accessors, and has no from() parser like
     * the other holders.
     */
    @Data
    public static class System {
        private String licence;
    }
}
