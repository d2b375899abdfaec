/*
 * Looks up resource IDs by name at runtime, against the package of the context given to init. init
 * must run before any lookup, because getResourceId reads the static appContext and packageName
 * that init stores.
 */
package com.wk.sdk.utils;

import android.app.Application;
import android.content.Context;

public class AppResources {

    private static String packageName;
    public static Context appContext;

    /**
     * Stores the application context rather than the given one, so the static field does not keep
     * an activity or other short-lived component.
     */
    public static void init(Context context) {
        if (context instanceof Application) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }
        packageName = context.getPackageName();
    }

    public static int getDrawableId(String drawable) {
        return getResourceId(drawable, "drawable");
    }

    public static int getViewId(String viewName) {
        return getResourceId(viewName, "id");
    }

    public static int getLayoutId(String layoutName) {
        return getResourceId(layoutName, "layout");
    }

    public static int getStyleId(String styleName) {
        return getResourceId(styleName, "style");
    }

    /**
     * Returns 0 when getIdentifier finds no match, and also when the lookup throws, for example if
     * init never ran and appContext is still null.
     */
    public static int getResourceId(String resourceName, String resourceType) {
        try {
            return appContext.getResources().getIdentifier(resourceName, resourceType, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
