package com.github.welrarex.delaytask;

import java.time.Duration;
import java.util.Date;

/**
 * Submit and update each take either an absolute Date or a Duration from now; cancel only removes
 * pending entries.
 */
public interface DelayQueueProducer {

    /** 
     * 生产延迟任务，布置一个延迟任务
     *
     * @param jobQueue  延迟任务队列
     * @param delayJob 延迟任务
     * @param triggerTime 延迟任务执行时间
     */
    void submit(String jobQueue, final DelayJob<?> delayJob, Date triggerTime);

    /**
     * 生产延迟任务
     *
     * @param jobQueue  延迟任务队列
     * @param delayJob 延迟任务
     * @param delay  等待多少时长进行计算真正延迟时间并存储
     */
    void submit(String jobQueue, final DelayJob<?> delayJob, Duration delay);

    /**
     * 更新指定延迟任务的触发时间
     *
     * @param jobQueue  延迟任务队列
     * @param delayJob 延迟任务
     * @param triggerTime 延迟任务执行时间
     * @return boolean
     */
    boolean update(String jobQueue, final DelayJob<?> delayJob, Date triggerTime);

    /**
     * 更新指定延迟任务的在原有触发时间上增加一个指定时长
     *
     * <p>与 {@link #update(String, DelayJob, Date)}  区别是:
     * <br/>
     * &nbsp;&nbsp;此方法本质是以当前时间为基准增加指定的时长,更新指定延迟任务的触发时间
     *
     * @param jobQueue  延迟任务队列
     * @param delayJob 延迟任务
     * @param delay  等待多少时长进行计算真正延迟时间
     * @return boolean
     */
    boolean update(String jobQueue, final DelayJob<?> delayJob, Duration delay);

    /**
     * Cancel the given job instance by removing this from the pending list.
     * <p><b>NOTE:</b> This does <i>not</i> prevent a given handler from
     * running, in case there is already a worker thread executing it.
     *
     * @param jobQueue  延迟任务队列
     * @param delayJob 延迟任务
     */
    void cancel(String jobQueue, final DelayJob<?> delayJob);

    /**
     * 获取指定队列中延迟队列元素大小
     * 
     * @param queue 延迟队列标识
     * @return int
     */
    default int getQueueSize(String queue) {
        // Implementations that don't override this report every queue as empty.
        return 0;
    }

    String getGroupId();

}
