/*
 * Application class that only runs FlutterApplication's startup.
 */
package com.jw.fjmq;

import io.flutter.app.FlutterApplication;

public class JmqApp extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
