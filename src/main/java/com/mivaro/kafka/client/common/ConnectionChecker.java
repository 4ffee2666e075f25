/*
 * Runs a single background thread that calls ClientHelper.checkConnection once a minute until
 * close clears the running flag.
 */
package com.mivaro.kafka.client.common;

import com.mivaro.kafka.client.error.SnKafkaClientException;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionChecker {

    private static Logger logger = LoggerFactory.getLogger(ConnectionChecker.class);

    private AtomicBoolean running = new AtomicBoolean(true);
    private Thread thread;

    public void start() {
        // A second start call does nothing, so each instance runs at most one checker thread.
        if (thread != null){ return; }

        thread = new Thread(() -> {
            while (running.get()) {
                logger.info("Connection check: {}", new Date());
                ClientHelper.checkConnection();
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop by throwing out of the thread.
                    throw new SnKafkaClientException(e.getMessage());
                }
            }
        }, "auth-server-connection-checker");
        thread.start();
    }

    public void close() {
        // The thread stops after its current sleep, up to 60 seconds later.
        running.set(false);
    }

}
