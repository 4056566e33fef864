// Stand-in for the registrant that the flutter tool writes from pubspec.yaml: no pub plugins are
// known, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
