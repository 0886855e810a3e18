/*
 * Stand-in for the toolbox library's CompositeAppConfigProperties (com.github.welrarex.toolbox),
 * which is not available here; it holds only the members that delaytask calls.
 */
package com.github.welrarex.toolbox.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 组合配置：Java 系统属性优先，其次为 classpath 下的 application.properties（存在时）
 * <br/>系统属性在每次读取时获取，修改后立即可见
 */
public final class CompositeAppConfigProperties {

    private static final CompositeAppConfigProperties INSTANCE = new CompositeAppConfigProperties();

    private final Properties fileProperties = new Properties();

    private CompositeAppConfigProperties() {
        try (InputStream in = CompositeAppConfigProperties.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (null != in) {
                fileProperties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CompositeAppConfigProperties getInstance() {
        return INSTANCE;
    }

    public String stringValue(String key, String defaultValue) {
        String value = System.getProperty(key, fileProperties.getProperty(key));
        return null == value || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public int intValue(String key, int defaultValue) {
        String value = stringValue(key, null);
        return null == value ? defaultValue : Integer.parseInt(value);
    }

    public boolean boolValue(String key) {
        return Boolean.parseBoolean(stringValue(key, null));
    }
}
