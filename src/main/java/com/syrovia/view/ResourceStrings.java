/*
 * Looks up a string resource through the shared application context, returning null both when no
 * context is set and when the lookup throws.
 */
package com.syrovia.view;

import android.content.Context;

import com.syrovia.common.AppContext;

/**
 * 读取应用的字符串资源
 */
public final class ResourceStrings {
    /**
     * @return 该ID的字符串资源，没有时返回null
     */
    public static String getString(int id) {
        Context context = AppContext.getContext();
        if (context == null) return null;
        try {
            return context.getResources().getString(id);
        } catch (Exception e) {
            return null;
        }
    }
}
