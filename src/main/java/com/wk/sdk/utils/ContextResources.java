/*
 * Resolves resource IDs by name and type against the package of the caller's Context. Unlike
 * AppResources it needs no earlier setup, because each call reads the package from the context it
 * is given.
 */
package com.wk.sdk.utils;

import android.content.Context;

/**
 * 通过Context获取资源
 */
public class ContextResources {

    public static int getDrawableId(Context context, String drawable) {
        return getResourceId(context, drawable, "drawable");
    }

    public static int getViewId(Context context, String viewName) {
        return getResourceId(context, viewName, "id");
    }

    public static int getLayoutId(Context context, String layoutName) {
        return getResourceId(context, layoutName, "layout");
    }


    /**
     * Yields 0 both when no resource of that name and type exists and when the lookup throws.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        try {
            String packageName = context.getPackageName();
            return context.getResources().getIdentifier(resourceName, resourceType, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
