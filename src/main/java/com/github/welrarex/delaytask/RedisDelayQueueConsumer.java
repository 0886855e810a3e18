/*
 * Polls Redis sorted sets for due delay jobs and hands their entities to a Guava EventBus.
 * subscribe starts a single-thread daemon scheduler for the queue, which runs poll again 200 ms
 * after each run ends. poll reads up to batchSize members whose score is at or below now, claims
 * each one with ZREM and deserializes it. It then stamps delivery context onto the job and posts
 * the entity. close shuts down every scheduler started so far, and the pool, group id, batch size
 * and bus fixed at construction are shared by all pollers.
 */
package com.github.welrarex.delaytask;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.github.welrarex.delaytask.DelayTaskConstants.RedisKeys;
import com.google.common.eventbus.EventBus;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.resps.Tuple;

/**
 * 基于 Redis 的延迟任务消费者
 * <br/>每个订阅的队列由一个独立的守护线程定时拉取到期任务，并把业务实体对象投递到 {@link EventBus}
 */
public class RedisDelayQueueConsumer implements DelayQueueConsumer, AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(RedisDelayQueueConsumer.class.getName());

    /** 拉取间隔毫秒数 */
    private static final long POLL_INTERVAL_MILLS = 200;

    private final JedisPool jedisPool;

    private final String groupId;

    private final int batchSize;

    private final EventBus eventBus;

    /**
     * Guarded by the synchronized subscribe and close, which are the only methods that touch it.
     */
    private final List<ScheduledExecutorService> pollers = new ArrayList<>();

    public RedisDelayQueueConsumer(JedisPool jedisPool, String groupId, int batchSize, EventBus eventBus) {
        this.jedisPool = jedisPool;
        this.groupId = groupId;
        this.batchSize = batchSize;
        this.eventBus = eventBus;
    }

    @Override
    public synchronized void subscribe(String queue) {
        byte[] key = RedisKeys.buildKey(groupId, queue).getBytes(StandardCharsets.UTF_8);
        // Daemon threads do not keep the JVM alive, and the thread name carries the queue name.
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "delaytask-" + queue);
            thread.setDaemon(true);
            return thread;
        });
        pollers.add(poller);
        // With a fixed delay, polls of one queue never overlap. The catch matters because an
        // exception escaping a scheduled task suppresses all later runs of it.
        poller.scheduleWithFixedDelay(() -> {
            try {
                poll(queue, key);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Polling delay queue " + queue + " failed", e);
            }
        }, 0, POLL_INTERVAL_MILLS, TimeUnit.MILLISECONDS);
    }

    /**
     * A job due at time t is taken by the first poll that starts after t. With batchSize 10 and 25
     * due jobs, it takes three polls (10, 10, 5), each 200 ms after the previous one ends.
     */
    private void poll(String queue, byte[] key) throws Exception {
        try (Jedis jedis = jedisPool.getResource()) {
            // Scores run from minus infinity to now inclusive, at offset 0 with count batchSize;
            // results come in ascending score order, so the earliest jobs go first.
            for (Tuple due : jedis.zrangeByScoreWithScores(key, Double.NEGATIVE_INFINITY, System.currentTimeMillis(), 0, batchSize)) {
                // 仅移除成功的消费者投递该任务
                if (jedis.zrem(key, due.getBinaryElement()) == 0) {
                    // Zero removed means another poller or process claimed this member first, so
                    // it is not delivered again here.
                    continue;
                }
                // The score is the trigger time in epoch milliseconds; a double holds such
                // integers exactly, so the cast gives back the submitted value.
                long triggerTime = (long) due.getScore();
                DelayJob<?> delayJob;
                // The member is already removed when this runs. If it fails to deserialize, the
                // exception ends this poll and is logged by the scheduled task, and the other due
                // members wait for the next run.
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(due.getBinaryElement()))) {
                    delayJob = (DelayJob<?>) in.readObject();
                }
                // With no context or no count, the first delivery records 1; a job whose context
                // holds 2 is recorded as 3.
                Object times = null == delayJob.getContext() ? null : delayJob.getContext().get(DelayJob.CONTEXT_PARAM_DELIVERY_TIMES);
                InetAddress host = InetAddress.getLocalHost();
                // These changes are made to the deserialized copy after its removal from Redis, so
                // they are not written back. DelayJobTest shows they reach an AttributesDO entity
                // as attributes.
                delayJob.addContextParam(DelayJob.CONTEXT_PARAM_QUEUE, queue)
                        .addContextParam(DelayJob.CONTEXT_PARAM_TRIGGER_TIME, new Date(triggerTime))
                        .addContextParam(DelayJob.CONTEXT_PARAM_TRIGGER_TIME_MILLS, triggerTime)
                        .addContextParam(DelayJob.CONTEXT_PARAM_DELIVERY_TIMES, (null == times ? 0 : (Integer) times) + 1)
                        .addContextParam(DelayJob.CONTEXT_PARAM_MACHINE_HOST, host.getHostName() + ":" + host.getHostAddress());
                // Only the entity is posted, not the DelayJob, and Guava picks subscribers by the
                // entity's type; an entity no subscriber accepts becomes a DeadEvent.
                eventBus.post(delayJob.getEntity());
            }
        }
    }

    /** 停止所有队列的拉取 */
    @Override
    public synchronized void close() {
        // shutdownNow interrupts any poll in progress; the stopped executors stay in the list.
        pollers.forEach(ScheduledExecutorService::shutdownNow);
    }
}
