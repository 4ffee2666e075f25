/*
 * Static precondition checks that throw SnKafkaClientException when a condition fails. The
 * exception is either one the caller supplies or a new one with an empty message, and the negated,
 * null and blank variants all route through the two assertTrue overloads.
 */
package com.mivaro.kafka.client.common;

import com.mivaro.kafka.client.error.SnKafkaClientException;

import org.apache.commons.lang3.StringUtils;

public class AssertUtil {

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException instead of the client
     * exception.
     */
    public static void assertTrue(Boolean target)  {
        if (!target) {
            throw new SnKafkaClientException("");
        }
    }

    public static void assertTrue(Boolean target, SnKafkaClientException e) throws SnKafkaClientException {
        if (!target) {
            throw e;
        }
    }

    public static void assertNotTrue(Boolean target) {
        assertTrue(!target);
    }

    public static void assertNotTrue(Boolean target, SnKafkaClientException e) throws SnKafkaClientException {
        assertTrue(!target, e);
    }

    public static void assertNotNull(Object object, SnKafkaClientException e) {
        assertNotTrue(object == null, e);
    }

    public static void assertNotNull(Object object) {
        assertNotTrue(object == null);
    }

    public static void assertNotBlank(String target, SnKafkaClientException e) {
        assertTrue(StringUtils.isNotBlank(target), e);
    }

    public static void assertNotBlank(String target) {
        assertTrue(StringUtils.isNotBlank(target));
    }

}
