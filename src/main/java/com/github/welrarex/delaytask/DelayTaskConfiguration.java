/*
 * Builds the delay-task beans from settings read through CompositeAppConfigProperties: a Jedis
 * pool, a producer and a consumer. The producer and consumer share that pool and the same group
 * id, so they address the same Redis keys. The consumer gets a Guava EventBus holding every bean
 * annotated with DelayTaskListener or DelayJobProcessor. It is then subscribed to each queue named
 * in the comma-separated consumer-queue setting. Spring skips the whole configuration unless
 * DelayTaskEnabled matches.
 */
package com.github.welrarex.delaytask;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;

import com.github.welrarex.delaytask.DelayTaskConstants.DelayTaskConfig;
import com.github.welrarex.delaytask.DelayTaskConstants.RedisKeys;
import com.github.welrarex.delaytask.annotation.DelayJobProcessor;
import com.github.welrarex.delaytask.annotation.DelayTaskListener;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;
import com.google.common.eventbus.EventBus;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 延迟任务 Spring 配置，仅在 {@link DelayTaskConfig#isDelayTaskEnabled()} 时生效
 * <br/>提供 Redis 连接池、生产者与消费者；消费者把任务投递给 {@link DelayTaskListener} 标识的 bean
 */
@Configuration
@Conditional(DelayTaskConfiguration.DelayTaskEnabled.class)
public class DelayTaskConfiguration {

    /** 消费者默认批处理数量 */
    private static final int DEFAULT_BATCH_SIZE = 10;

    /**
     * Settings are read when each bean method runs, so system properties must be set before the
     * context is built, as the tests do.
     */
    private final CompositeAppConfigProperties properties = CompositeAppConfigProperties.getInstance();

    @Bean
    public JedisPool delayTaskJedisPool() {
        // Default pool settings and Jedis's default timeout; host, port and database fall back to
        // Jedis's Protocol defaults when unset, and the password falls back to null.
        return new JedisPool(new JedisPoolConfig(),
                properties.stringValue(DelayTaskConfig.DELAY_TASK_REDIS_HOST, Protocol.DEFAULT_HOST),
                properties.intValue(DelayTaskConfig.DELAY_TASK_REDIS_PORT, Protocol.DEFAULT_PORT),
                Protocol.DEFAULT_TIMEOUT,
                properties.stringValue(DelayTaskConfig.DELAY_TASK_REDIS_PASSWORD, null),
                properties.intValue(DelayTaskConfig.DELAY_TASK_REDIS_DB, Protocol.DEFAULT_DATABASE));
    }

    @Bean
    public DelayQueueProducer delayQueueProducer(JedisPool delayTaskJedisPool) {
        // The same groupId() value goes to the consumer, so jobs submitted here land in the keys
        // the consumer polls.
        return new RedisDelayQueueProducer(delayTaskJedisPool, groupId());
    }

    @Bean
    @SuppressWarnings("deprecation")
    public RedisDelayQueueConsumer delayQueueConsumer(JedisPool delayTaskJedisPool, ApplicationContext applicationContext) {
        // Guava's EventBus calls subscribers on the posting thread, so listeners run on the
        // consumer's poller thread and a slow listener delays the next poll of that queue.
        EventBus eventBus = new EventBus(RedisKeys.DEFAULT_PREFIX);
        // EventBus 对同一 bean 的重复注册只保留一次
        applicationContext.getBeansWithAnnotation(DelayTaskListener.class).values().forEach(eventBus::register);
        applicationContext.getBeansWithAnnotation(DelayJobProcessor.class).values().forEach(eventBus::register);
        // The batch size caps how many due jobs one poll takes; it falls back to 10 when unset.
        RedisDelayQueueConsumer consumer = new RedisDelayQueueConsumer(delayTaskJedisPool, groupId(),
                properties.intValue(DelayTaskConfig.DELAY_TASK_CONSUMER_BATCH_SIZE, DEFAULT_BATCH_SIZE), eventBus);
        // Example: "other, orders," splits into "other" and " orders", which are trimmed and
        // subscribed; blank entries are skipped, and an unset setting subscribes nothing. A name
        // listed twice gets two pollers, and the ZREM check in the consumer still hands each job
        // to only one of them.
        for (String queue : properties.stringValue(DelayTaskConfig.DELAY_TASK_CONSUMER_QUEUE, "").split(",")) {
            if (!queue.trim().isEmpty()) {
                consumer.subscribe(queue.trim());
            }
        }
        return consumer;
    }

    private String groupId() {
        // A blank or missing group setting falls back to RedisKeys.DEFAULT_GROUP.
        return properties.stringValue(DelayTaskConfig.DELAY_TASK_GROUP_ID, RedisKeys.DEFAULT_GROUP);
    }

    /** 延迟任务开关条件 */
    static class DelayTaskEnabled implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // The result depends only on DelayTaskConfig and ignores the annotation metadata; the
            // tests show it follows the enabled system property.
            return DelayTaskConfig.isDelayTaskEnabled();
        }
    }
}
