package com.wk.example;

import android.app.Application;

import com.wk.sdk.core.WkSdk;

/**
 * The example game's Application: hands itself to the SDK in onCreate.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WkSdk.setApplicationOnCreate(this);
    }
}
