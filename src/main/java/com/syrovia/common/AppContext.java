package com.syrovia.common;

import android.content.Context;

/**
 * 不需要参数即可取得的应用Context
 */
public final class AppContext {
    private AppContext() {
    }

    /**
     * @return 当前应用的Application，取不到时返回null
     */
    public static Context getContext() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            return (Context) cls.getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
