/*
 * Stand-in for the toolbox library's ToolBox (com.github.welrarex.toolbox), which is not
 * available here; it holds only the members that delaytask calls.
 */
package com.github.welrarex.toolbox;

/**
 * 通用工具集合
 */
public final class ToolBox {

    private ToolBox() {
    }

    /** 对象校验工具 */
    public static final class Objects {

        private Objects() {
        }

        /**
         * 校验字符串非空
         *
         * @param value 待校验的值
         * @param message 校验失败时的异常信息
         * @throws IllegalArgumentException 值为 null 或空串时
         */
        public static void requireNotEmpty(String value, String message) {
            if (null == value || value.isEmpty()) {
                throw new IllegalArgumentException(message);
            }
        }
    }

    /** 字符串工具 */
    public static final class Strings {

        private Strings() {
        }

        /** 按顺序拼接各部分 */
        public static String concat(String... parts) {
            return String.join("", parts);
        }
    }
}
