/*
 * Runs a KafkaConsumer on one dedicated poll thread and exposes it through SnConsumer, delivering
 * each polled batch to a KafkaMessageListener either on that thread or on a fixed worker pool.
 * start() reads the group id and auto-commit flag from the assembled properties, registers the
 * consumer with ClientHelper and then starts the poll thread. Other threads never change the
 * subscription directly: enableConsume, setSleepingMode and setOffsets only update flags and
 * shared collections, and the poll loop acts on them after each iteration. close() stops the loop,
 * wakes the consumer, waits for the poll thread and the pool, and then closes the KafkaConsumer.
 * messageProcessThreadNum must be set before start(), because start() decides whether to build the
 * pool.
 */
package com.mivaro.kafka.client.consumer;

import com.mivaro.kafka.client.common.ClientHelper;
import com.mivaro.kafka.client.data.ConsumeInfo;
import com.mivaro.kafka.client.error.SnKafkaClientException;
import com.mivaro.kafka.client.error.SnKafkaExceptionTips;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnKafkaConsumer<K,V> implements SnConsumer {
    
    private static final Logger logger = LoggerFactory.getLogger(SnKafkaConsumer.class);
    
    /**
     * Stays null until init(brokerList) builds it. Every delegate below dereferences it, so
     * calling any of them before init throws NullPointerException.
     */
    private KafkaConsumer<K, V> underlying = null;
    
    /**
     * Cleared only by close(); the poll loop checks it before each iteration.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    
    private final List<String> topics;
    
    private String groupId;
    
    private final Properties properties;
    
    private boolean autoCommit;
    
    /**
     * Topics switched on through enableConsume. maybeReassign subscribes to exactly this set, and
     * both sides touch it while holding reassignLock.
     */
    private final Set<String> enabledTopics = Collections.synchronizedSet(new HashSet<>());
    
    private ExecutorService messageProcessExecutor;
    
    /**
     * Counted down once, when the poll thread exits for any reason; close() waits on it.
     */
    private CountDownLatch latch;
    
    private String cluster;
    
    private KafkaMessageListener<K,V> listener;
    
    /**
     * true: errors while polling or processing messages are logged and polling goes on;
     * false: the poll thread ends and the exception is thrown
     * */
    private boolean errorThrowable = false;
    
    /**
     * <= 0 : messages are delivered to the listener on the poll thread
     * > 0 : all messages returned from one poll-operation are delivered to the listener asynchronously
     *        on a thread pool of this size, offsets can not be committed manually in this mode
     * */
    private int messageProcessThreadNum = 0;
    
    /**
     * when sleepingMode is set to true, this consumer is unsubscribed and no more poll-operation works,
     * until sleepingMode set to false again, which triggers a resubscription
     * */
    private final AtomicBoolean sleepingMode = new AtomicBoolean(false);
    
    /**
     * kafka消息(限所属topic有订阅者时)消费偏移量更新
     * */
    private final Map<TopicPartition,Long> resetOffsets = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * Set when the subscription must be rebuilt from enabledTopics. Only the poll thread clears
     * it, inside maybeReassign.
     */
    private final AtomicBoolean reassign = new AtomicBoolean(false);
    
    /**
     * The poll thread polls only while this is true. maybeReassign sets it to true only when
     * enabledTopics is non-empty, and sleeping mode sets it to false.
     */
    private final AtomicBoolean canConsume = new AtomicBoolean(false);
    
    /**
     * kafka消息(限所属topic有订阅者时)消费偏移量更新开关
     * */
    private final AtomicBoolean reset = new AtomicBoolean(false);
    
    /**
     * Makes the pair of steps "edit enabledTopics, then raise reassign" atomic with respect to the
     * poll thread's unsubscribe and resubscribe.
     */
    private final ReentrantLock reassignLock = new ReentrantLock();
    
    public SnKafkaConsumer(String topic, Properties properties) {
        this(Collections.singletonList(topic), properties);
    }
    
    /**
     * The list is kept for getTopics. The live subscription follows enabledTopics instead.
     */
    public SnKafkaConsumer(List<String> topics, Properties properties) {
        this.topics = topics;
        this.properties = properties;
    }
    
    @PostConstruct
    public void start() {
        logger.info("Kafka consumer initialization: begin");
        logger.info("Kafka consumer initialization: (messageProcessThreadNum) " + messageProcessThreadNum);
        logger.info("Kafka consumer initialization: (sleepingMode) " + sleepingMode);
        // Must run before the group id and auto-commit flag are read, because those values come
        // from the assembled properties.
        ClientHelper.assembleConsumerProperties(this.properties);
        this.groupId = this.properties.getProperty(ConsumerConfig.GROUP_ID_CONFIG);
        logger.info("Kafka consumer initialization: (groupId) " + groupId);
        // When enable.auto.commit is absent, the default "true" puts the consumer in auto-commit
        // mode.
        this.autoCommit = Boolean.parseBoolean(this.properties.getProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true"));
        // 不能在消息异步处理模式下手动提交offset
        if (!autoCommit && isMessageProcessAsync()) {
            SnKafkaExceptionTips.autoCommitPropertyTip();
            throw new SnKafkaClientException.IncorrectPropertyException("Incorrect property: messageProcessThreadNum CAN NOT > 0 when enable.auto.commit is false");
        }
        // A pool that already exists is reused; no pool is created in synchronous mode.
        if (messageProcessExecutor == null && isMessageProcessAsync()) {
            initMessageProcessExecutor();
        }
        logger.info("Kafka consumer initialization: offsets auto-commit mode " + (autoCommit ? "ON" : "OFF"));
        try {
            // A failed registration is logged and rethrown, and no poll thread starts.
            ClientHelper.registerConsumer(this);
        } catch (Exception e) {
        	logger.error("初始化消费端失败", e);
        	throw e instanceof RuntimeException ? (RuntimeException) e : new SnKafkaClientException.ClientErrorException(e.getMessage());
        }
        // Runs only after registration has succeeded, so a failed registration never leaves a
        // running poll thread.
        startConsume();
        logger.info("Kafka consumer initialization: completed");
    }
    
    @Override
    public String getGroupId() {
        return groupId;
    }
    
    @Override
    public List<String> getTopics() {
        return topics;
    }

    @Override
    public String getCluster() {
        return cluster;
    }
    
    /**
     * Writes the broker list into the shared properties and builds the client once. A second call
     * only logs a warning, and a KafkaException from the constructor becomes ClientErrorException.
     */
    @Override
    public void init(String brokerList) {
        if (underlying == null) {
            try {
                properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokerList);
                underlying = new KafkaConsumer<>(properties);
                logger.info("Kafka consumer initialled");
            } catch (KafkaException e) {
                SnKafkaExceptionTips.kafkaExceptionTip(e);
                throw new SnKafkaClientException.ClientErrorException("Failed to build kafka consumer client");
            }
        } else {
            logger.warn("Kafka consumer already initialled");
        }
    }
    
    /**
     * Records the topic switch immediately, even during sleeping mode. In sleeping mode the
     * reassign flag is left alone, and setSleepingMode(false) raises it later so the recorded
     * topics still take effect.
     */
    @Override
    public void enableConsume(ConsumeInfo info) throws Exception {
        if (underlying == null) {
            throw new SnKafkaClientException.ClientErrorException("Kafka consumer: the consumer has NOT be initialled");
        }
        String topic = info.getTopic();
        Boolean isConsumeEnabled = info.getConsumeEnabled();
        reassignLock.lock();
        try {
            // Auto-unboxing: a null consume flag from info throws NullPointerException here; the
            // lock is still released.
            if (isConsumeEnabled) {
                enabledTopics.add(topic);
            } else {
                enabledTopics.remove(topic);
            }
            if (sleepingMode.get()) {
                logger.warn("CAN NOT reassign until set sleepMode false");
                return;
            }
            reassign.set(true);
        } finally {
            reassignLock.unlock();
        }
        logger.info("Kafka consumer: subscribe topic {}", topic);
    }
    
    /**
     * Returns at once, and the poll thread carries out the change. When sleeping ends, reassign is
     * raised so the next iteration resubscribes to enabledTopics.
     */
    public void setSleepingMode(boolean mode) {
        sleepingMode.set(mode);
        // The poll thread unsubscribes when it sees sleeping mode: KafkaConsumer must not be used
        // from the caller's thread.
        if (mode) {
            canConsume.set(false);
        } else {
            reassign.set(true);
        }
    }
    
    /**
     * Runs on the poll thread. It drops the current subscription and subscribes again to the
     * enabled topics, or stays unsubscribed when none remain.
     */
    private void maybeReassign() {
        if (reassign.get()) {
            reassignLock.lock();
            try {
                underlying.unsubscribe();
                if (!enabledTopics.isEmpty()) {
                    underlying.subscribe(enabledTopics, new ConsumerRebalanceListener() {
                        // Nothing is committed on revocation. In manual-commit mode, offsets not
                        // yet committed for revoked partitions are not saved here.
                        @Override public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                        }
                        @Override public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                            logger.info("Kafka consumer assigned: " + partitions.toString());
                        }
                    });
                }
                canConsume.set(!enabledTopics.isEmpty());
                reassign.set(false);
            } finally {
                reassignLock.unlock();
            }
            try {
                // Pauses the poll thread for a random 0 to 14 whole seconds after each
                // resubscription. For example, nextInt returning 7 gives a 7000 ms sleep, during
                // which nothing is polled.
                int sleepSec = new Random().nextInt(15);
                logger.info("Update subscription, wait for {} seconds", sleepSec);
                Thread.sleep(sleepSec * 1000L);
            } catch (InterruptedException e) {
            	logger.warn("Failed to sleep after reassign");
            }
        }
    }
    
    /**
     * Uses a 30-second timeout for the KafkaConsumer close; the waits for the poll thread and the
     * pool are fixed separately.
     */
    @PreDestroy
    public void close() {
        close(30000, TimeUnit.MILLISECONDS);
    }
    
    public void close(long timeout, TimeUnit unit) {
    	logger.info("Close consumer in {} {}", timeout, unit);
        // Clearing the flag before wakeup matters: the WakeupException thrown inside poll makes
        // the loop continue, and the loop then sees running false and exits.
        running.set(false);
        try {
        	wakeup();
        } catch (Exception e) {
        	logger.warn("Failed to wakeup kafka consumer.");
        }
        // Applied to the poll thread and to the pool separately, independent of the timeout
        // argument. A poll thread inside its 30-second sleeping-mode pause or its post-reassign
        // sleep is not woken, so this wait can run out and only log a warning.
        long consumerCloseWaitMs = 5000;
        if (latch != null) {
            boolean latchCountedDown = false;
            try {
                latchCountedDown = latch.await(consumerCloseWaitMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            if (!latchCountedDown) {
            	logger.warn("Thread kafka-message-poll-thread-{} can not end in {} ms.", groupId, consumerCloseWaitMs);
            }
        }
        if (messageProcessExecutor != null) {
            // 这个方法会立即返回，不会等待线程池中所有的任务完成
            try {
            	messageProcessExecutor.shutdown();
            	messageProcessExecutor.awaitTermination(consumerCloseWaitMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            	logger.warn("Kafka message process threads can not end in {} ms.", consumerCloseWaitMs);
            }
        }
        // Receives the caller's timeout, after both bounded waits have finished.
        underlying.close(timeout, unit);
    }
    
    private void initMessageProcessExecutor() {
    	// Non-daemon workers keep the JVM alive until close() shuts the pool down. Threads are
    	// numbered from 1, for example kafka-message-process-thread-g1-1 for group g1.
    	messageProcessExecutor = Executors.newFixedThreadPool(messageProcessThreadNum, new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            @Override 
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "kafka-message-process-thread-"+SnKafkaConsumer.this.groupId+"-"+threadNumber.getAndIncrement());
                thread.setDaemon(false);
                return thread;
            }
        });
    }
    
    private void startConsume() {
    	logger.info("Kafka consumer: start to consume");
        // Only one latch is ever created, so a second poll thread would share it with the first.
        if (latch == null) {
            latch = new CountDownLatch(1);
        }
        new Thread(() -> {
            try {
                while (running.get()) {
                	try {
                		pollAndProcessMessages(listener);
                	} catch (Exception e) {
                		// A wakeup is not treated as a failure; the loop re-checks running, which
                		// is how close() ends the thread.
                		if (e instanceof WakeupException) {
                			logger.warn("Kafka message process thread waked up by other thread");
                			continue;
                		}
                		// With errorThrowable true the failure is logged and polling continues.
                		// Otherwise it is rethrown, which ends the thread, and the finally block
                		// still releases close().
                		if (errorThrowable) {
                			logger.error("Poll or process kafka message failed", e);
                			continue;
                		}
                		logger.warn("Kafka message process thread end by exception", e);
                		throw new SnKafkaClientException.ClientErrorException(e.getMessage());
                	}
                }
            } finally {
                latch.countDown();
                logger.info("Thread kafka-message-poll-thread-{} end", groupId);
            }
        }, "kafka-message-poll-thread-"+groupId).start();
    }
    
    /**
     * Reads the listener field on every iteration, so a listener replaced with setListener applies
     * from the next poll onward.
     */
    private void pollAndProcessMessages(KafkaMessageListener<K,V> listener) {
        // Sleeping mode unsubscribes on this thread, pauses 30 seconds and returns early. Offset
        // resets and resubscriptions therefore wait until sleeping ends.
        if (sleepingMode.get()) {
        	logger.warn("Consumer is sleeping, ignore this poll-operation");
            canConsume.set(false);
            underlying.unsubscribe();
            try {
                Thread.sleep(30 * 1000);
            } catch (Exception e) {
            	logger.warn("Sleep 30s for sleepMode", e);
            }
            return;
        }
        if (canConsume.get()) {
        	// Uses a 100 ms timeout. While canConsume is false, no poll happens and the iteration
        	// only checks for pending resets and reassignments.
        	ConsumerRecords<K,V> records = poll(100);
            if (records != null && !records.isEmpty()) {
                if (isMessageProcessAsync() && messageProcessExecutor != null) {
                    // The whole batch becomes a single task. Different batches can run at the same
                    // time on different workers, so order across batches is not kept. A failure
                    // inside the task is only logged and never reaches the errorThrowable handling
                    // in the loop.
                    messageProcessExecutor.submit(() -> {
                        try {
                            processMessage(listener, records);
                        } catch (Exception e) {
                            logger.error("Process kafka message failed", e);
                        }
                    });
                } else {
                    // In synchronous mode an exception from the listener propagates to the poll
                    // loop and is handled according to errorThrowable.
                    processMessage(listener, records);
                }
            }
        }
        // Resets run before reassignment, so they use the assignment from the poll just made.
        // Failures in either step are logged with their message only and never end the thread.
        try {
            maybeResetOffsets();
            maybeReassign();
        } catch (Exception e) {
        	logger.warn(e.getMessage());
        }
    }
    
    /**
     * For example, with entries {t-0:5, t-1:9} and only t-0 assigned, t-0 is sought to 5, {t-0:5}
     * is committed and removed, and t-1 stays. If commitSync throws, the flag stays set and the
     * reset is retried on the next iteration.
     */
    private void maybeResetOffsets() {
        if (reset.get()) {
            Set<TopicPartition> assignments = assignment();
            Map<TopicPartition,OffsetAndMetadata> commitOffsets = new HashMap<>();
            // Only partitions assigned to this consumer are reset, and only their entries are
            // removed; entries for other partitions wait for a later reset. commitOffsets grows
            // with each match, so each commitSync also resends the earlier entries.
            resetOffsets.forEach((tp,offset) -> {
                if (assignments.contains(tp)) {
                    commitOffsets.put(tp, new OffsetAndMetadata(offset));
                    underlying.seek(tp,offset);
                    underlying.commitSync(commitOffsets);
                }
            });
            resetOffsets.keySet().removeAll(commitOffsets.keySet());
            // The flag is cleared even when entries remain, so those entries are applied only
            // after another setOffsets call raises it again.
            reset.set(false);
        }
    }
    
    private void processMessage(KafkaMessageListener<K,V> listener, ConsumerRecords<K,V> records) {
        // Delivers records in the batch's iteration order. An exception from onMessage skips the
        // rest of that batch.
        for (Iterator<ConsumerRecord<K,V>> iterator=records.iterator(); iterator.hasNext();) {
        	ConsumerRecord<K,V> record = iterator.next();
            listener.onMessage(this, new MessageRecord<>(record.topic(), record.partition(), record.offset(),
                    record.timestamp(), record.headers(), record.key(), record.value()));
        }
    }
    
    /**
     * Turns partition numbers into partitions of the given topic. A later call for the same
     * partition overwrites its pending offset before the poll thread applies it.
     */
    @Override
    public void setOffsets(String topic, Map<Integer, Long> offsets) {
        resetOffsets.putAll(offsets.entrySet().stream().collect(Collectors.toMap(e -> new TopicPartition(topic, e.getKey()),Map.Entry::getValue)));
        reset.set(true);
    }
    
    private boolean isMessageProcessAsync() {
        return messageProcessThreadNum > 0;
    }
    
    /**
     * Commits only when auto-commit is off and processing is synchronous. KafkaConsumer rejects
     * concurrent use from several threads, so call this from the listener, which then runs on the
     * poll thread.
     */
    public void commitOffsetSync() {
        if (autoCommit) {
        	logger.warn("No need to commit offsets while 'autoCommit' is true(default)");
        } else {
            if (isMessageProcessAsync()) {
            	logger.warn("Can not manual commit offset when process messages async");
            } else {
                commitSync();
                logger.info("Kafka consumer: commit offsets successfully");
            }
        }
    }
    
    /**
     * Makes a blocked or upcoming poll throw WakeupException; KafkaConsumer intends this method to
     * be called from other threads.
     */
    public void wakeup() {
        underlying.wakeup();
    }
    
    /**
     * This method and the delegates below pass calls straight to the KafkaConsumer, so the
     * single-thread rule applies to them. A subscribe, assign or unsubscribe made here is replaced
     * at the next resubscription from enabledTopics.
     */
    public Set<TopicPartition> assignment() {
        return underlying.assignment();
    }
    
    public Set<String> subscription() {
        return underlying.subscription();
    }
    
    public void subscribe(Collection<String> topics) {
        underlying.subscribe(topics);
    }
    
    public void subscribe(Collection<String> topics, ConsumerRebalanceListener callback) {
        underlying.subscribe(topics, callback);
    }
    
    public void assign(Collection<TopicPartition> partitions) {
        underlying.assign(partitions);
    }
    
    public void subscribe(Pattern pattern, ConsumerRebalanceListener callback) {
        underlying.subscribe(pattern, callback);
    }
    
    public void subscribe(Pattern pattern) {
        underlying.subscribe(pattern);
    }
    
    public void unsubscribe() {
        underlying.unsubscribe();
    }
    
    public ConsumerRecords<K, V> poll(long timeout) {
        return underlying.poll(timeout);
    }
    
    public void commitSync() {
        underlying.commitSync();
    }
    
    public void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
        underlying.commitSync(offsets);
    }
    
    public void commitAsync() {
        underlying.commitAsync();    
    }
    
    public void commitAsync(OffsetCommitCallback callback) {
        underlying.commitAsync(callback);    
    }
    
    public void commitAsync(Map<TopicPartition, OffsetAndMetadata> offsets, OffsetCommitCallback callback) {
        underlying.commitAsync(offsets, callback);    
    }
    
    public void seek(TopicPartition partition, long offset) {
        underlying.seek(partition, offset);
    }
    
    public void seekToBeginning(Collection<TopicPartition> partitions) {
        underlying.seekToBeginning(partitions);
    }
    
    public void seekToEnd(Collection<TopicPartition> partitions) {
        underlying.seekToEnd(partitions);
    }
    
    public long position(TopicPartition partition) {
        return underlying.position(partition);
    }
    
    public OffsetAndMetadata committed(TopicPartition partition) {
        return underlying.committed(partition);
    }
    
    public Map<MetricName, ? extends Metric> metrics() {
        return underlying.metrics();
    }
    
    public List<PartitionInfo> partitionsFor(String topic) {
        return underlying.partitionsFor(topic);
    }
    
    public Map<String, List<PartitionInfo>> listTopics() {
        return underlying.listTopics();
    }
    
    public Set<TopicPartition> paused() {
        return underlying.paused();
    }
    
    public void pause(Collection<TopicPartition> partitions) {
        underlying.pause(partitions);
    }
    
    public void resume(Collection<TopicPartition> partitions) {
        underlying.resume(partitions);
    }
    
    public Map<TopicPartition, OffsetAndTimestamp> offsetsForTimes(Map<TopicPartition, Long> timestampsToSearch) {
        return underlying.offsetsForTimes(timestampsToSearch);
    }
    
    public Map<TopicPartition, Long> beginningOffsets(Collection<TopicPartition> partitions) {
        return underlying.beginningOffsets(partitions);
    }
    
    public Map<TopicPartition, Long> endOffsets(Collection<TopicPartition> partitions) {
        return underlying.endOffsets(partitions);
    }
    
    public void setCluster(String cluster) {
        this.cluster = cluster;
    }
    
    public void setListener(KafkaMessageListener<K,V> listener) {
        this.listener = listener;
    }
    
    public void setErrorThrowable(boolean errorThrowable) {
        this.errorThrowable = errorThrowable;
    }
    
    /**
     * Must be called before start(). A value above 0 creates the pool and selects asynchronous
     * delivery, which start() rejects when auto-commit is off.
     */
    public void setMessageProcessThreadNum(int messageProcessThreadNum) {
        this.messageProcessThreadNum = messageProcessThreadNum;
    }

}
