/*
 * Stand-in for the toolbox library's AttributesDO (com.github.welrarex.toolbox), which is not
 * available here; it holds only the members that delaytask calls.
 */
package com.github.welrarex.toolbox.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 可序列化的业务实体基类，持有命名属性
 */
public class AttributesDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 按键排序，使相同属性的实体序列化结果一致 */
    private final Map<String, Object> attributes = new TreeMap<>();

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void putAll(Map<String, Object> values) {
        attributes.putAll(values);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }
}
