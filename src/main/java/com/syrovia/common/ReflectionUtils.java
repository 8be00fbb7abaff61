package com.syrovia.common;

import java.lang.reflect.Method;

/**
 * 不抛出受检异常的反射调用
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * @return 公开方法（包括继承的），没有时返回null
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>[] params) {
        try {
            return cls.getMethod(name, params);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return 方法的返回值，调用失败时返回null
     */
    public static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
