/*
 * Pins the exact Redis key formats produced by RedisKeys and the two config flags driven by system
 * properties. Any change to these formats changes where existing jobs are looked up.
 */
package com.github.welrarex.delaytask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.github.welrarex.delaytask.DelayTaskConstants.DelayTaskConfig;
import com.github.welrarex.delaytask.DelayTaskConstants.RedisKeys;

class DelayTaskConstantsTest {

    @Test
    void redisKeysTakeTheirForms() {
        // The one-argument form uses the default group, and the two-argument form puts the group
        // between the prefix and the queue.
        assertEquals("delaytask:default:orders", RedisKeys.buildKey("orders"));
        assertEquals("delaytask:g:q", RedisKeys.buildKey("g", "q"));
        // Meta, trace, tsr and score keys each put their own marker segment after the prefix, so
        // they do not collide with group keys.
        assertEquals("delaytask:_meta_:queue:queue_list", RedisKeys.metaKey("queue"));
        assertEquals("delaytask:_trace_:g:t", RedisKeys.tracekey("g", "t"));
        assertEquals("delaytask:_tsr_:orders", RedisKeys.tsrKey("orders"));
        assertEquals("delaytask:_score_:g:q", RedisKeys.scoreKey("g", "q"));
        // Both an empty string and null are rejected, and the message names the parameter that
        // failed.
        assertEquals("Parameter @groupId can't be empty",
                assertThrows(IllegalArgumentException.class, () -> RedisKeys.buildKey("", "q")).getMessage());
        assertEquals("Parameter @queueKey can't be empty",
                assertThrows(IllegalArgumentException.class, () -> RedisKeys.buildKey("g", null)).getMessage());
    }

    @Test
    void configFlagsFollowTheirSettings() {
        // The flags are read from system properties at each call, so setting or clearing one shows
        // at once. The finally block clears them so that later tests in the same JVM start unset.
        try {
            System.clearProperty(DelayTaskConfig.DELAY_TASK_ENABLED);
            System.clearProperty(DelayTaskConfig.DELAY_TASK_CONSUMER_MULTIPLE_PROCESS);
            assertFalse(DelayTaskConfig.isDelayTaskEnabled());
            assertFalse(DelayTaskConfig.isMultipleProcessEnabled());

            System.setProperty(DelayTaskConfig.DELAY_TASK_ENABLED, "true");
            System.setProperty(DelayTaskConfig.DELAY_TASK_CONSUMER_MULTIPLE_PROCESS, "true");
            assertTrue(DelayTaskConfig.isDelayTaskEnabled());
            assertTrue(DelayTaskConfig.isMultipleProcessEnabled());
        } finally {
            System.clearProperty(DelayTaskConfig.DELAY_TASK_ENABLED);
            System.clearProperty(DelayTaskConfig.DELAY_TASK_CONSUMER_MULTIPLE_PROCESS);
        }
    }
}
