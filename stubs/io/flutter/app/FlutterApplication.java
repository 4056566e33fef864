// Stand-in for Flutter's FlutterApplication (the host's, served by no registry here): a plain Application.
package io.flutter.app;

import android.app.Application;

/**
 * Empty, unlike Flutter's FlutterApplication, whose onCreate starts the Flutter loader.
 */
public class FlutterApplication extends Application {
}
