/*
 * A serializable job carrier that pairs a business entity and its runtime class name with a job
 * key and a context map of named parameters such as trigger time, queue and delivery count. The
 * add methods create the context lazily as a TreeMap and mirror each entry into the entity
 * whenever it is an AttributesDO, keeping both views in step. Setting the job key also records it
 * under CONTEXT_PARAM_JOB_KEY, while setContext and removeAttribute each touch only one side.
 */
package com.github.welrarex.delaytask;

import com.github.welrarex.toolbox.model.AttributesDO;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * 延迟队列元素接口
 * <br/>本任务对象是完成延迟任务的基础
 *
 */
public class DelayJob<T> implements Serializable {

    /** 序列号，无实际意义 */
	private static final long serialVersionUID = 3959873982889631156L;

    /** cron 表达式 */
    public static final String CONTEXT_PARAM_CRON = "cron";

    /** 任务触发时间，可通过消费方法参数获得任务触发的具体日期时间 {@link Date} */
	public static final String CONTEXT_PARAM_TRIGGER_TIME = "triggerTime";

    /** 任务触发时间戳，以毫秒为单位，可通过消费方法参数获得任务触发的具体时间戳 */
    public static final String CONTEXT_PARAM_TRIGGER_TIME_MILLS = "triggerTimeMills";

    /** 任务队列，代表任务对象划入的具体队列 */
    public static final String CONTEXT_PARAM_QUEUE = "queue";

    /** 任务成功被客户端获取的次数，值类型为整型，可通过消费方法参数获得 */
    public static final String CONTEXT_PARAM_DELIVERY_TIMES = "deliveryTimes";

    /** 触发该条任务的机器主机信息，host:ip */
    public static final String CONTEXT_PARAM_MACHINE_HOST = "machineHost";

    /** 任务标识，该属性指明一类任务，由开发人员自行给定 */
    public static final String CONTEXT_PARAM_JOB_KEY = "jobKey";

    /** 任务标识 */
    private String jobKey;

    /** 业务数据对象 */
    private T entity;

    /** 业务数据对象class全类名 */
    private String entityClass;

    /**
     * 延迟任务上下文参数
     * <br/>
     * <ol>
     *     <li>{@link DelayJob#CONTEXT_PARAM_TRIGGER_TIME_MILLS} -- 延迟任务触发时间戳</li>
     *     <li>{@link DelayJob#CONTEXT_PARAM_QUEUE} -- 任务队列</li>
     *     <li>{@link DelayJob#CONTEXT_PARAM_DELIVERY_TIMES} -- 任务成功被客户端获取的次数</li>
     * </ol>
     */
    private Map<String, Object>  context;

    /**
     * 返回一个延迟任务对象
     *
     * @param jobKey 延迟任务的唯一标识
     * @param entity 业务实体对象，此对象必须可被序列化
     * @param <T> 业务实体对象类型，所以业务实体对象必须实现 {@link Serializable} 接口
     * @return 延迟任务对象
     */
    public static <T> DelayJob<T> build(String jobKey, T entity) {
        // Uses the jobKey constructor, so the key is also written into the context.
        return new DelayJob<>(jobKey, entity);
    }

    public DelayJob() {
    }

    public DelayJob(T entity) {
        this.entity = entity;
        // The name comes from the runtime type: an ArrayList passed where T is List records
        // "java.util.ArrayList".
        this.entityClass = entity.getClass().getName();
        this.context = new TreeMap<String, Object>();
    }

    public DelayJob(T entity, Map<String, Object> context) {
        this.entity = entity;
        this.entityClass = entity.getClass().getName();
        // A supplied map is kept as the context itself; its entries are copied into an
        // AttributesDO entity once, so later changes made directly on the map don't reach the
        // entity.
        this.context = null == context ? new TreeMap<String, Object>() : context;
        if (null != entity && entity instanceof AttributesDO) {
            ((AttributesDO)entity).putAll(this.context);
        }
    }

    public DelayJob(String jobKey, T entity) {
        this.jobKey = jobKey;
        this.entity = entity;
        this.entityClass = entity.getClass().getName();
        // The context is still null at this point; addContextParam creates the TreeMap before
        // storing the key.
        this.addContextParam(CONTEXT_PARAM_JOB_KEY, jobKey);
    }

    public String getJobKey() {
        return jobKey;
    }

    /**
     * 设置任务标识
     * <br/>该属性指明一类任务，由开发人员自行给定
     *
     * @param jobKey 任务标识
     */
    public void setJobKey(String jobKey) {
        this.jobKey = jobKey;
        // Keeps the context entry and, for AttributesDO entities, the attribute equal to the
        // field.
        this.addContextParam(CONTEXT_PARAM_JOB_KEY, jobKey);
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
        // entityClass follows the new entity's runtime class.
        this.entityClass = entity.getClass().getName();
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        // Replaces the map without copying its entries into an AttributesDO entity, unlike the add
        // methods.
        this.context = context;
    }

    public DelayJob<T> addContextParam(String key, Object value) {
        // Needed because the no-argument and jobKey constructors leave the context null.
        if (null == context) {
            context = new TreeMap<String, Object>();
        }
        // A repeated key overwrites the earlier value; the TreeMap keeps keys sorted.
        context.put(key, value);
        if (null != entity && entity instanceof AttributesDO) {
            ((AttributesDO)entity).addAttribute(key, value);
        }
        return this;
    }

    public DelayJob<T> addContextParams(Map<String, Object> params){
        if (null == context) {
            context = new TreeMap<>();
        }
        context.putAll(params);
        if (null != entity && entity instanceof AttributesDO) {
            ((AttributesDO)entity).putAll(params);
        }
        return this;
    }

    /** 从业务实体对象（若为 {@link AttributesDO}）中移除指定属性 */
    public DelayJob<T> removeAttribute(String attrKey) {
        if (null != entity && entity instanceof AttributesDO) {
            ((AttributesDO)entity).removeAttribute(attrKey);
        }
        // Only entity attributes change; the context map keeps the key.
        return this;
    }
}
