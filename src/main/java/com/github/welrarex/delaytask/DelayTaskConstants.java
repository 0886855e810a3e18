package com.github.welrarex.delaytask;

import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

/**
 * Holds only nested classes of configuration keys and Redis key builders.
 */
public interface DelayTaskConstants {

    /**
     * DelayTask配置项
     *
     */
    public class DelayTaskConfig {

        /** 消费者默认执行注解形式 */
        public static final String RETRY_ANNOTATION_EXECUTION = "@annotation(com.google.common.eventbus.Subscribe)";

        /** 延迟任务开关，值类型为布尔值. */
        public static final String DELAY_TASK_ENABLED = "delaytask.enabled";

        /** 延迟任务领域标识. */
        public static final String DELAY_TASK_GROUP_ID = "delaytask.groupId";

        /** 延迟任务队列 */
        public static final String DELAY_TASK_CONSUMER_QUEUE = "delaytask.consumer.queue";

        /** 消费者批处理数量 */
        public static final String DELAY_TASK_CONSUMER_BATCH_SIZE = "delaytask.consumer.batchSize";

        /** 是否允许分布式环境下的多消费处理 */
        public static final String DELAY_TASK_CONSUMER_MULTIPLE_PROCESS = "delaytask.consumer.multipleProcessEnabled";

        /** delay task service 连接地址 */
        public static final String DELAY_TASK_ENDPOINT = "delaytask.endpoint";

        /** delay task 客户方标识 */
        public static final String DELAY_TASK_CLIENT_AK = "delaytask.clientAk";

        /** delay task 底层依赖的 redis 连接地址 */
        public static final String DELAY_TASK_REDIS_HOST = "delaytask.redis.host";

        /** delay task 底层依赖的 redis 连接端口 */
        public static final String DELAY_TASK_REDIS_PORT = "delaytask.redis.port";

        /** delay task 底层依赖的 redis 连接密码 */
        public static final String DELAY_TASK_REDIS_PASSWORD = "delaytask.redis.password";

        /** delay task 底层依赖的 redis DB */
        public static final String DELAY_TASK_REDIS_DB = "delaytask.redis.db";

        /** delay task 底层依赖的 redis 操作超预期的警示毫秒数 */
        public static final String DELAY_TASK_REDIS_WARN_MILLS = "delaytask.redis.warnMills";

        /**
         * Unlike the other keys, this one is Spring's redis timeout property rather than a
         * delaytask.* key.
         */
        public static final String DELAY_TASK_REDIS_SPRING_WARN_MILLS = "spring.redis.timeout";

        /** delay task 是否开启消费失败重试，值类型布尔 */
        public static final String DELAY_TASK_RETRY_ENABLED = "delaytask.retry.enabled";

        /** delay task 消费失败重试时间策略 */
        public static final String DELAY_TASK_RETRY_INTERVAL = "delaytask.retry.interval";

        /** delay task 消费失败重试时间基准毫秒 */
        public static final String DELAY_TASK_RETRY_BASEMILLS = "delaytask.retry.baseMills";

        /** delay task 消费失败重试时最大执行次数 */
        public static final String DELAY_TASK_RETRY_MAXTIMES = "delaytask.retry.maxTimes";

        /** Fibonacci 重试时间策略标识 */
        public static final String FINO_RETRY = "fibo";

        /** Average 重试时间策略标识 */
        public static final String AVG_RETRY = "avg";

        /** Step 重试时间策略标识 */
        public static final String STEP_RETRY = "step";

        /**
         * 获取Delay Task 组件是否生效.
         * @return boolean
         */
        public static boolean isDelayTaskEnabled() {
            // Reads the config singleton on each call; nothing is cached here.
            return CompositeAppConfigProperties.getInstance().boolValue(DELAY_TASK_ENABLED);
        }

        /**
         * 是否为多消费处理模式.
         * @return boolean
         */
        public static boolean isMultipleProcessEnabled() {
            return CompositeAppConfigProperties.getInstance().boolValue(DELAY_TASK_CONSUMER_MULTIPLE_PROCESS);
        }
    }

    /**
     * redis 存储键值定义
     */
    public static class RedisKeys {

        /** 基于 Redis 的延时任务默认存储Key */
        public static final String REDIS_STORE_DELAY_TASK_KEY = "REDIS_STORE_DELAYTASK";

        /** 延迟任务系统key前缀 */
        public static final String DEFAULT_PREFIX = "delaytask";

        /** 延迟任务默认领域标识 */
        public static final String DEFAULT_NAMESPACE = "default";

        /** 延迟任务默认组标识 */
        public static final String DEFAULT_GROUP = "default";

        /** 延迟任务元数据key类型标识 */
        public static final String DELAYTASK_META = "_meta_";

        /** 延迟任务分数记录key类型标识 */
        public static final String DELAYTASK_SCORE = "_score_";

        /** 延迟任务的触发时间 key 类型标识 */
        public static final String DELAYTASK_TSR = "_tsr_";

        /** 延迟任务消费跟踪 key类型标识 */
        public static final String DELAYTASK_TRACE = "_trace_";

        /** 死信队列key后缀 */
        public static final String DEAD_QUEQUE_SUFFIX = "dead";

        /** redis 键分隔符 */
        public static final String DELIMITER = ":";

        /**
         * 构造默认分组的队列 key
         * 
         * @param queueKey 队列名
         * @return redis key
         */
        public static String buildKey(String queueKey) {
            // Queue "orders" becomes "delaytask:default:orders".
            return buildKey(DEFAULT_GROUP, queueKey);
        }

        /**
         * 构造队列 key
         * <p> key 形式: delaytask:{groupId}:{queueKey}
         * 
         * @param groupId 分组标识
         * @param queueKey 队列名
         * @return redis key
         */
        public static String buildKey(String groupId, String queueKey) {
            // Rejecting empty parts prevents keys such as "delaytask::orders".
            ToolBox.Objects.requireNotEmpty(groupId, "Parameter @groupId can't be empty");
            ToolBox.Objects.requireNotEmpty(queueKey, "Parameter @queueKey can't be empty");
            // Group "g" and queue "q" give "delaytask:g:q". A groupId equal to a marker such as
            // "_score_" would collide with the keys built below.
            return ToolBox.Strings.concat(DEFAULT_PREFIX, DELIMITER, groupId, DELIMITER, queueKey);
        }

        /**
         * 构造元数据key
         * 
         * @param type 元数据存储类型
         * @return redis key
         */
        public static String metaKey(String type) {
            // The type appears twice, e.g. "queue" gives "delaytask:_meta_:queue:queue_list".
            return ToolBox.Strings.concat(DEFAULT_PREFIX, DELIMITER, DELAYTASK_META, DELIMITER, type, DELIMITER, (type + "_list"));
        }

        /**
         * 构造消费执行跟踪 key
         * 
         * @param groupId 分组标识
         * @param topic 队列名称
         * @return redis key
         */
        public static String tracekey(String groupId, String topic) {

            // Unlike buildKey, this does not check for empty parts; ("g", "t") gives
            // "delaytask:_trace_:g:t".
            return ToolBox.Strings.concat(DEFAULT_PREFIX, DELIMITER, DELAYTASK_TRACE, DELIMITER, groupId, DELIMITER, topic);
        }

        /**
         * 构造触发时间记录 key
         * 
         * @param queue 队列名称
         * @return redis key
         */
        public static String tsrKey(String queue) {

            // There is no group segment, so queues with the same name in different groups share
            // one key; "orders" gives "delaytask:_tsr_:orders".
            return ToolBox.Strings.concat(DEFAULT_PREFIX, DELIMITER, DELAYTASK_TSR, DELIMITER, queue);
        }

        /**
         * 构造分数记录 key
         * 
         * @param groupId 队列分组
         * @param queueKey 队列名称
         * @return redis key
         */
        public static String scoreKey(String groupId, String queueKey) {

            // ("g", "q") gives "delaytask:_score_:g:q", which parallels buildKey with a "_score_"
            // marker inserted.
            return ToolBox.Strings.concat(DEFAULT_PREFIX, DELIMITER, DELAYTASK_SCORE, DELIMITER, groupId, DELIMITER, queueKey);
        }
    }
}
