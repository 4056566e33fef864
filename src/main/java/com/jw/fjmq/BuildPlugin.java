/*
 * Bridges the Dart method channel "com.jw.fjmq.build" to the BuildApp singleton, which renders,
 * and to a FileDelegate, which handles folder and file requests. Rendering targets are
 * SurfaceTexture entries from Flutter's texture registry, each wrapped in a Surface. The normal,
 * full and minifig pairs are created lazily, and currentSurface records which Surface BuildApp was
 * last given, so setSurface is called only on a change. setSizes must come before the first
 * startNormal or startFull, because their buffer sizes are read only when the texture is created.
 * The FileDelegate lives only while an activity is attached.
 */
package com.jw.fjmq;

import android.content.Context;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.jw.jmq.core.BuildApp;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry.SurfaceTextureEntry;

public class BuildPlugin implements
        FlutterPlugin,
        ActivityAware,
        MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private BuildApp buildApp;
    private Context context;
    /**
     * Buffer size for the normal texture, set by setSizes from "w" and "h"; a later setSizes does
     * not resize a texture that already exists.
     */
    private Size previewSize;
    private Size fullSize;
    /**
     * Starts at -1 by -1 so that no real requested size matches it before the first minifig
     * texture is made.
     */
    private Size minifigSize = new Size(-1, -1);
    private SurfaceTextureEntry normalTexture;
    private SurfaceTextureEntry fullTexture;
    private SurfaceTextureEntry minifigTexture;

    private Surface normalSurface;
    private Surface fullSurface;
    private Surface minifigSurface;
    /**
     * The Surface BuildApp currently draws into; a start call compares against it to skip a
     * redundant setSurface.
     */
    private Surface currentSurface;

    private FileDelegate fileDelegate;
    /**
     * Holds the outgoing delegate between a config-change detach and the reattach, so its pending
     * request can be handed to the new delegate.
     */
    private FileDelegate detachedFileDelegate;
    private ActivityPluginBinding activityBinding;
    private FlutterPluginBinding pluginBinding;

    /**
     * Frees every texture entry and its Surface, then clears currentSurface so the next start call
     * hands BuildApp a surface again.
     */
    private void releaseTextures() {
        Log.w("xxx", "release textures");
        if (fullTexture != null) {
            fullTexture.release();
            fullTexture = null;
        }

        if (fullSurface != null) {
            fullSurface.release();
            fullSurface = null;
        }

        if (normalTexture != null) {
            normalTexture.release();
            normalTexture = null;
        }

        if (normalSurface != null) {
            normalSurface.release();
            normalSurface = null;
        }

        if (minifigTexture != null) {
            minifigTexture.release();
            minifigTexture = null;
        }

        if (minifigSurface != null) {
            minifigSurface.release();
            minifigSurface = null;
        }


        currentSurface = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;

        // A new delegate is made for each activity and registered for activity results, so picker
        // results reach it.
        fileDelegate = new FileDelegate(activityBinding.getActivity());
        activityBinding.addActivityResultListener(fileDelegate);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // Kept for its texture registry, which the start calls use to create textures.
        pluginBinding = binding;
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.jw.fjmq.build");
        channel.setMethodCallHandler(this);
        buildApp = BuildApp.getInstance();
    }

    @Override
    public void onDetachedFromActivity() {
        // The listener is removed before the delegate is dropped; clearCache then releases the
        // folder grant and deletes the cached copies.
        activityBinding.removeActivityResultListener(fileDelegate);
        activityBinding = null;
        fileDelegate.clearCache();
        fileDelegate = null;
    }

    /**
     * A config change is handled as a full detach: cached files are deleted and the folder grant
     * is released. On reattach a new FileDelegate is created, and it takes over the pending picker
     * request, whose result comes to the new activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Saved before onDetachedFromActivity sets fileDelegate to null.
        detachedFileDelegate = fileDelegate;
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        releaseTextures();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.w("xxx", "dart call: " + call.method + " " + (call.arguments != null ? call.arguments.toString() : ""));
        switch (call.method) {
            case "channel":
                result.success("huawei");
                break;
            case "init":
                // The fps argument is unboxed, so it must be present and integral.
                int fps = (int) call.argument("fps");
                String inLibPath = call.argument("inLibPath");
                String outLibPath = call.argument("outLibPath");
                String cachePath = call.argument("cachePath");
                String iconPath = call.argument("iconPath");
                // BuildApp.init gets the app's AssetManager along with the four paths, and its
                // return value goes to Dart unchanged.
                result.success(buildApp.init(context.getAssets(), fps, inLibPath, outLibPath, cachePath, iconPath));
                break;
            case "setSizes":
                previewSize = new Size((int) call.argument("w"), (int) call.argument("h"));
                // "fw" and "fh" size the full texture, "w" and "h" the preview one.
                fullSize = new Size((int) call.argument("fw"), (int) call.argument("fh"));
                result.success(null);
                break;
            case "startNormal":
                // On the first call the texture and Surface are created at previewSize; later
                // calls reuse them, so repeated calls return the same id.
                if (normalTexture == null) {
                    normalTexture = pluginBinding.getTextureRegistry().createSurfaceTexture();
                    normalTexture.surfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                    normalSurface = new Surface(normalTexture.surfaceTexture());
                }

                if (currentSurface != normalSurface) {
                    buildApp.setSurface(normalSurface);
                    currentSurface = normalSurface;
                }

                // The texture id lets Dart show this texture in a Texture widget.
                result.success(normalTexture.id());
                break;
            case "startFull":
                if (fullTexture == null) {
                    fullTexture = pluginBinding.getTextureRegistry().createSurfaceTexture();
                    fullTexture.surfaceTexture().setDefaultBufferSize(fullSize.getWidth(), fullSize.getHeight());
                    fullSurface = new Surface(fullTexture.surfaceTexture());
                }

                if (currentSurface != fullSurface) {
                    buildApp.setSurface(fullSurface);
                    currentSurface = fullSurface;
                }

                result.success(fullTexture.id());
                break;
            case "startMinifig":
                int newW = (int) call.argument("w");
                int newH = (int) call.argument("h");
                // These hold the old minifig pair, so it is released only after BuildApp has moved
                // to the new surface.
                SurfaceTextureEntry oldMinifigTexture = null;
                Surface oldMinifigSurface = null;

                // A new pair is made when none exists or the size changed: calling with 200 by 300
                // twice reuses the pair, while 250 by 300 afterwards creates a new one.
                if (this.minifigTexture == null || this.minifigSurface == null || minifigSize.getWidth() != newW || minifigSize.getHeight() != newH) {
                    oldMinifigTexture = this.minifigTexture;
                    oldMinifigSurface = this.minifigSurface;
                    Log.w("xxx", "new minifig view size: " + newW + " " + newH);
                    this.minifigSize = new Size(newW, newH);
                    this.minifigTexture = pluginBinding.getTextureRegistry().createSurfaceTexture();
                    this.minifigTexture.surfaceTexture().setDefaultBufferSize(minifigSize.getWidth(), minifigSize.getHeight());
                    this.minifigSurface = new Surface(this.minifigTexture.surfaceTexture());
                }

                if (currentSurface != this.minifigSurface) {
                    buildApp.setSurface(this.minifigSurface);
                    currentSurface = this.minifigSurface;
                }

                // The old pair is freed only here, after BuildApp has been moved to the new
                // surface.
                if (oldMinifigTexture != null) {
                    oldMinifigTexture.release();
                }

                if (oldMinifigSurface != null) {
                    oldMinifigSurface.release();
                }
                result.success(this.minifigTexture.id());
                break;
            case "endMinifig":
                // Only the minifig pair is freed; the next startMinifig finds the texture null and
                // creates a new one.
                if (this.minifigTexture != null) {
                    this.minifigTexture.release();
                    this.minifigTexture = null;
                }

                if (this.minifigSurface != null) {
                    this.minifigSurface.release();
                    this.minifigSurface = null;
                }
                result.success(null);
                break;
            case "release":
                // BuildApp is released first, so the surfaces are freed only after it has been
                // released.
                buildApp.release();
                releaseTextures();
                result.success(null);
                break;
            case "openFolder": {
                String exts = call.argument("exts");
                // The result is answered later by the delegate, once the picker returns, or at
                // once with an error.
                fileDelegate.openFolder(exts, result);
                break;
            }
            case "refreshFiles":
                // Returns a map from display name to last-modified time, and rebuilds the
                // delegate's name lookup used by cacheFile and deleteFile.
                result.success(fileDelegate.listFiles());
                break;
            case "cacheFile":
                String name = call.argument("name");
                // Yields the path of a local copy, or "" when the name is unknown or the copy
                // fails.
                result.success(fileDelegate.cacheFile(name));
                break;
            case "saveFile": {
                String saveName = call.argument("name");
                String savePath = call.argument("path");
                // Like openFolder, this replies only after the create-document picker returns.
                fileDelegate.saveFile(saveName, savePath, result);
                break;
            }
            case "deleteFile": {
                String delName = call.argument("name");
                result.success(fileDelegate.deleteFile(delName));
                break;
            }
            case "closeFolder":
                // Releases the folder grant and deletes cached copies, but keeps the delegate
                // attached.
                fileDelegate.clearCache();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // A new delegate is created and registered first, so the old one has somewhere to hand its
        // pending request.
        onAttachedToActivity(binding);
        detachedFileDelegate.handOver(fileDelegate);
        detachedFileDelegate = null;
    }
}
