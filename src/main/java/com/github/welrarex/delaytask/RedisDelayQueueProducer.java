/*
 * Writes delay jobs into the Redis sorted sets that RedisDelayQueueConsumer reads. The member is
 * the job's Java-serialized bytes, so a job is identified by exactly those bytes. submit adds a
 * member or re-scores it, update re-scores only a member already present, cancel removes one, and
 * getQueueSize counts members. Each call borrows a pooled connection and returns it through
 * try-with-resources.
 */
package com.github.welrarex.delaytask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import com.github.welrarex.delaytask.DelayTaskConstants.RedisKeys;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ZAddParams;

/**
 * 基于 Redis 的延迟任务生产者
 * <br/>每个队列是 {@link RedisKeys#buildKey(String, String)} 下的一个有序集合，
 * 成员为 Java 序列化后的延迟任务，分数为触发时间戳（毫秒）
 */
public class RedisDelayQueueProducer implements DelayQueueProducer {

    private final JedisPool jedisPool;

    private final String groupId;

    public RedisDelayQueueProducer(JedisPool jedisPool, String groupId) {
        this.jedisPool = jedisPool;
        this.groupId = groupId;
    }

    @Override
    public void submit(String jobQueue, DelayJob<?> delayJob, Date triggerTime) {
        try (Jedis jedis = jedisPool.getResource()) {
            // ZADD on an identical member only changes its score, so submitting the same job twice
            // leaves one entry with the later time. update and cancel find a job only if it still
            // serializes to the same bytes, so changing the job or its entity in between makes
            // them miss it.
            jedis.zadd(queueKey(jobQueue), triggerTime.getTime(), serialize(delayJob));
        }
    }

    @Override
    public void submit(String jobQueue, DelayJob<?> delayJob, Duration delay) {
        // The trigger time is measured from this machine's clock: 500 ms requested at 1000 gives a
        // score of 1500.
        submit(jobQueue, delayJob, fromNow(delay));
    }

    @Override
    public boolean update(String jobQueue, DelayJob<?> delayJob, Date triggerTime) {
        byte[] key = queueKey(jobQueue);
        byte[] member = serialize(delayJob);
        try (Jedis jedis = jedisPool.getResource()) {
            // A null score means no identical member exists, so nothing is written and the call
            // returns false.
            if (null == jedis.zscore(key, member)) {
                return false;
            }
            // XX: 任务在此期间被消费时不再重新加入
            jedis.zadd(key, triggerTime.getTime(), member, ZAddParams.zAddParams().xx());
            return true;
        }
    }

    @Override
    public boolean update(String jobQueue, DelayJob<?> delayJob, Duration delay) {
        return update(jobQueue, delayJob, fromNow(delay));
    }

    @Override
    public void cancel(String jobQueue, DelayJob<?> delayJob) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.zrem(queueKey(jobQueue), serialize(delayJob));
        }
    }

    @Override
    public int getQueueSize(String queue) {
        try (Jedis jedis = jedisPool.getResource()) {
            // ZCARD returns a long, which is narrowed to int here.
            return (int) jedis.zcard(queueKey(queue));
        }
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    private byte[] queueKey(String jobQueue) {
        // The key is encoded as UTF-8; buildKey throws IllegalArgumentException for an empty group
        // or queue, as DelayTaskConstantsTest shows.
        return RedisKeys.buildKey(getGroupId(), jobQueue).getBytes(StandardCharsets.UTF_8);
    }

    private static Date fromNow(Duration delay) {
        // A negative delay gives a past time, so the job is taken by the next poll.
        return new Date(System.currentTimeMillis() + delay.toMillis());
    }

    private static byte[] serialize(DelayJob<?> delayJob) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(delayJob);
        } catch (IOException e) {
            // A job or entity that cannot be serialized raises NotSerializableException, an
            // IOException, which reaches the caller wrapped here.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
