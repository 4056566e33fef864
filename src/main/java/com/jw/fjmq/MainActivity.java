/*
 * Flutter host activity that registers the generated plugins and BuildPlugin on its engine, then
 * configures the UMConfigure SDK on creation.
 */
package com.jw.fjmq;

import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // BuildPlugin is added after the generated plugins, on the same engine.
        flutterEngine.getPlugins().add(new BuildPlugin());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);// 必须调用 super 方法  
        // preInit runs after super.onCreate and receives this activity as its context.
        UMConfigure.preInit(this,"YOUR_UMENG_APPKEY","huawei");
        UMConfigure.setLogEnabled(true);
    }
}
