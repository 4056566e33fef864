// Stand-in for the maker's native 3D renderer, which is not to be had: it draws nothing. init
// answers from its input (the parts library folder must exist; the out, cache and icon folders
// must exist or be made), and each call logs what it got under the tag "BuildApp".
package com.jw.jmq.core;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.Surface;

import java.io.File;

public class BuildApp {
    private static final String TAG = "BuildApp";
    private static BuildApp instance;

    public static synchronized BuildApp getInstance() {
        if (instance == null) {
            instance = new BuildApp();
        }
        return instance;
    }

    public boolean init(AssetManager assets, int fps, String inLibPath, String outLibPath, String cachePath, String iconPath) {
        boolean ok = inLibPath != null && new File(inLibPath).isDirectory()
                && folder(outLibPath) && folder(cachePath) && folder(iconPath);
        Log.i(TAG, "init fps=" + fps + " in=" + inLibPath + " out=" + outLibPath + " cache=" + cachePath + " icon=" + iconPath + ": " + ok);
        return ok;
    }

    private static boolean folder(String path) {
        return path != null && (new File(path).isDirectory() || new File(path).mkdirs());
    }

    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface " + surface);
    }

    public void release() {
        Log.i(TAG, "release");
    }
}
