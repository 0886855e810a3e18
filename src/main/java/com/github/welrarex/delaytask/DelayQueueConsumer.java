package com.github.welrarex.delaytask;

/**
 * 延迟队列消费者
 * <br>这里仅提供一个规范来处理延迟队列的消费过程，不同的消费模型交给实现方来处理
 *
 */
public interface DelayQueueConsumer {

	/**
	 * 订阅一个具体的任务队列
	 * 
	 * @param queue 队列名称
	 */
	void subscribe(String queue);

}
