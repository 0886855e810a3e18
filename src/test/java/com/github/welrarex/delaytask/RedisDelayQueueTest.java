/*
 * Integration test against a live Redis. It builds a Spring context from DelayTaskConfiguration
 * and a listener bean, submits jobs through the producer and watches deliveries through a static
 * blocking queue. The listener fills that queue on the consumer's poller thread. The system
 * properties must be set before the context is built, because the condition and the bean methods
 * read them then.
 */
package com.github.welrarex.delaytask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.github.welrarex.delaytask.DelayTaskConstants.DelayTaskConfig;
import com.github.welrarex.delaytask.annotation.DelayTaskListener;
import com.github.welrarex.toolbox.model.AttributesDO;
import com.google.common.eventbus.Subscribe;

/** Needs Redis on localhost:6379, as .ci/run starts it. */
class RedisDelayQueueTest {

    /**
     * A random name per run keeps jobs left over from earlier runs against the same Redis away
     * from this listener.
     */
    private static final String QUEUE = "test-" + UUID.randomUUID();

    /**
     * Shared by all tests; the tests read it with timeouts, and a null result means nothing
     * arrived in time.
     */
    private static final BlockingQueue<AttributesDO> RECEIVED = new LinkedBlockingQueue<>();

    private static AnnotationConfigApplicationContext context;

    private static DelayQueueProducer producer;

    /**
     * The annotation makes the configuration register this bean on the EventBus, and receive takes
     * every posted AttributesDO entity.
     */
    @DelayTaskListener
    static class Listener {

        @Subscribe
        public void receive(AttributesDO entity) {
            RECEIVED.add(entity);
        }
    }

    @BeforeAll
    static void start() {
        System.setProperty(DelayTaskConfig.DELAY_TASK_ENABLED, "true");
        // The leading "other," exercises the comma-separated list; only QUEUE gets jobs.
        System.setProperty(DelayTaskConfig.DELAY_TASK_CONSUMER_QUEUE, "other," + QUEUE);
        // Listener is passed as a component class so getBeansWithAnnotation finds it.
        context = new AnnotationConfigApplicationContext(DelayTaskConfiguration.class, Listener.class);
        producer = context.getBean(DelayQueueProducer.class);
    }

    @AfterAll
    static void stop() {
        // Spring infers close as the destroy method of the consumer and pool beans, so closing the
        // context stops the pollers.
        context.close();
        System.clearProperty(DelayTaskConfig.DELAY_TASK_ENABLED);
        System.clearProperty(DelayTaskConfig.DELAY_TASK_CONSUMER_QUEUE);
    }

    /**
     * A fresh entity with its own name makes each job serialize to different bytes, which lets
     * cancel and update pick out one job.
     */
    private static DelayJob<AttributesDO> job(String name) {
        AttributesDO entity = new AttributesDO();
        entity.addAttribute("name", name);
        return DelayJob.build("test", entity);
    }

    @Test
    void dueJobReachesTheListenerWithItsContextAndACancelledOneNever() throws Exception {
        Date triggerTime = new Date(System.currentTimeMillis() + 500);
        DelayJob<AttributesDO> cancelled = job("cancelled");
        // Both jobs share a trigger time, but cancel removes only the member whose bytes match
        // "cancelled".
        producer.submit(QUEUE, job("kept"), triggerTime);
        producer.submit(QUEUE, cancelled, triggerTime);
        producer.cancel(QUEUE, cancelled);

        AttributesDO received = RECEIVED.poll(5, TimeUnit.SECONDS);
        // Confirms the job did not arrive before its trigger time.
        assertTrue(System.currentTimeMillis() >= triggerTime.getTime());
        assertEquals("kept", received.getAttribute("name"));
        assertEquals(QUEUE, received.getAttribute(DelayJob.CONTEXT_PARAM_QUEUE));
        assertEquals(triggerTime, received.getAttribute(DelayJob.CONTEXT_PARAM_TRIGGER_TIME));
        assertEquals(triggerTime.getTime(), received.getAttribute(DelayJob.CONTEXT_PARAM_TRIGGER_TIME_MILLS));
        // A freshly built job carries no count, so its first delivery records 1.
        assertEquals(1, received.getAttribute(DelayJob.CONTEXT_PARAM_DELIVERY_TIMES));
        InetAddress host = InetAddress.getLocalHost();
        assertEquals(host.getHostName() + ":" + host.getHostAddress(), received.getAttribute(DelayJob.CONTEXT_PARAM_MACHINE_HOST));
        // A further second with nothing delivered shows the cancelled job was removed.
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void jobMovedLaterIsNotDeliveredAtItsOldTime() throws Exception {
        DelayJob<AttributesDO> moved = job("moved");
        // Timeline: due at 500 ms, moved to 3 s, silent through 2 s, then delivered within the
        // next 5 s.
        producer.submit(QUEUE, moved, Duration.ofMillis(500));
        // update finds the job because the same object serializes to the same bytes again.
        assertTrue(producer.update(QUEUE, moved, Duration.ofSeconds(3)));
        assertNull(RECEIVED.poll(2, TimeUnit.SECONDS));
        assertEquals("moved", RECEIVED.poll(5, TimeUnit.SECONDS).getAttribute("name"));
    }

    @Test
    void queueSizeCountsPendingJobsAndUpdateSkipsAbsentOnes() {
        // This queue is not in the consumer list and its jobs are due in an hour, so nothing
        // consumes them during the test.
        String queue = "pending-" + UUID.randomUUID();
        DelayJob<AttributesDO> first = job("first");
        DelayJob<AttributesDO> second = job("second");
        producer.submit(queue, first, Duration.ofHours(1));
        producer.submit(queue, second, Duration.ofHours(1));
        assertEquals(2, producer.getQueueSize(queue));

        // An absent job returns false and leaves the count at 2.
        assertFalse(producer.update(queue, job("absent"), Duration.ofHours(1)));
        assertEquals(2, producer.getQueueSize(queue));
        producer.cancel(queue, first);
        producer.cancel(queue, second);
        // Cancelling both leaves the key empty, so nothing stays behind in Redis.
        assertEquals(0, producer.getQueueSize(queue));
    }
}
