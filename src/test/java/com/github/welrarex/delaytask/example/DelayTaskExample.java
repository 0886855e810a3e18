/*
 * Command-line demo that starts the delay-task configuration with a listener bean and submits one
 * job per argument. The listener counts down a shared latch on each delivery, and main waits on
 * that latch before closing the context. Job i is due 2 + i seconds after submission, so the
 * arguments "a" and "b" arrive at about 2 s and 3 s.
 */
package com.github.welrarex.delaytask.example;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.github.welrarex.delaytask.DelayJob;
import com.github.welrarex.delaytask.DelayQueueProducer;
import com.github.welrarex.delaytask.DelayTaskConfiguration;
import com.github.welrarex.delaytask.annotation.DelayTaskListener;
import com.github.welrarex.toolbox.model.AttributesDO;
import com.google.common.eventbus.Subscribe;

/**
 * Submits one delayed job per argument to the queue "example" and prints each as it is delivered.
 * Needs -Ddelaytask.enabled=true -Ddelaytask.consumer.queue=example and Redis (see README).
 */
public class DelayTaskExample {

    static final String QUEUE = "example";

    /**
     * Static so the Spring-created listener and main share it; main creates it before the context
     * starts, so it exists before any delivery. Jobs left in "example" from an earlier run also
     * count it down.
     */
    static CountDownLatch delivered;

    /** The business entity: a message that carries the job's context as attributes. */
    public static class Message extends AttributesDO {

        private static final long serialVersionUID = 1L;

        /**
         * Serialized with the job, so the delivered copy prints the submitted text.
         */
        private final String text;

        public Message(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @DelayTaskListener
    public static class MessageListener {

        /**
         * Guava dispatches by parameter type, so only Message entities reach this method.
         */
        @Subscribe
        public void onMessage(Message message) {
            System.out.printf("delivered '%s' from queue %s, due %s, delivery %s, on %s%n", message,
                    message.getAttribute(DelayJob.CONTEXT_PARAM_QUEUE),
                    message.getAttribute(DelayJob.CONTEXT_PARAM_TRIGGER_TIME),
                    message.getAttribute(DelayJob.CONTEXT_PARAM_DELIVERY_TIMES),
                    message.getAttribute(DelayJob.CONTEXT_PARAM_MACHINE_HOST));
            delivered.countDown();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // With no arguments the latch starts at zero, await returns at once and the program ends.
        delivered = new CountDownLatch(args.length);
        // Closing the context at the end stops the pollers and the Jedis pool.
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(DelayTaskConfiguration.class, MessageListener.class)) {
            DelayQueueProducer producer = context.getBean(DelayQueueProducer.class);
            for (int i = 0; i < args.length; i++) {
                producer.submit(QUEUE, DelayJob.build("example", new Message(args[i])), Duration.ofSeconds(2 + i));
            }
            // Printed before the first job is due at 2 s, so it counts every submitted job plus
            // any left in the queue.
            System.out.println("queue size: " + producer.getQueueSize(QUEUE));
            // The last job is due at n + 1 seconds, so a timeout of n + 10 seconds leaves about 9
            // s of margin.
            if (!delivered.await(args.length + 10, TimeUnit.SECONDS)) {
                System.out.println("not all jobs were delivered");
            }
        }
    }
}
