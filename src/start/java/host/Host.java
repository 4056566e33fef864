// The app's host as Flutter and the device give it, under Robolectric: it launches MainActivity
// (with JmqApp), sends calls on "com.jw.fjmq.build" as the Dart side does, and plays the system
// file picker over the storage stand-in. The start and the tests run the app through it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.jw.fjmq.MainActivity;

import device.FolderDocumentsProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The tests build a new Host for each test; everything below acts on the activity held in
 * controller.
 */
public class Host {
    public static final String CHANNEL = "com.jw.fjmq.build";
    public final ActivityController<MainActivity> controller;

    public Host() {
        // Registered before the activity is built, so document URIs under AUTHORITY resolve from
        // the app's first use.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Registers the system picker for folders and new documents. */
    public void installPicker() throws Exception {
        // Without this, the app finds no picker and openFolder fails at once with
        // invalid_format_type, as FileDelegateTest shows.
        ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
        shadowOf(controller.get().getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter tree = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        IntentFilter create = IntentFilter.create(Intent.ACTION_CREATE_DOCUMENT, "*/*");
        create.addCategory(Intent.CATEGORY_OPENABLE);
        for (IntentFilter filter : new IntentFilter[]{tree, create}) {
            // Implicit activity intents match only filters that list CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(controller.get().getPackageManager()).addIntentFilterForActivity(picker, filter);
        }
    }

    /**
     * Returns at once. The Reply is already filled for calls answered on the spot, and stays
     * pending for openFolder and saveFile until pick or cancel answers the picker.
     */
    public Reply send(String method, Map<String, Object> arguments) {
        Reply reply = new Reply(method);
        controller.get().getFlutterEngine().getDartExecutor().send(CHANNEL, new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Answers the pending picker as a user would: a folder picker with the folder, a
     * create-document picker with a new document of the asked name in that folder.
     */
    public void pick(File folder) {
        // This is the oldest request started for a result that has no answer yet, so each pick or
        // cancel answers one earlier picker call.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getAbsolutePath());
        // A create request is answered with a new document, not the tree. saveFile named new.ldr
        // leaves an empty folder/new.ldr for the app to write into, and an existing file of that
        // name is reused.
        if (Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction())) {
            try {
                tree = DocumentsContract.createDocument(controller.get().getContentResolver(),
                        DocumentsContract.buildDocumentUriUsingTree(tree, folder.getAbsolutePath()),
                        request.intent.getType(), request.intent.getStringExtra(Intent.EXTRA_TITLE));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        answer(request, Activity.RESULT_OK, new Intent().setData(tree));
    }

    public void cancel() {
        answer(shadowOf(controller.get()).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Finds the request code used for this intent and calls onActivityResult, which
        // FlutterActivity passes through the engine to the plugins' listeners.
        shadowOf(controller.get()).receiveResult(request.intent, resultCode, data);
        // Runs the tasks that the result handling posted, so a posted reply has arrived when pick
        // or cancel returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One call's reply; a reply that comes after the call was announced pending is printed. */
    public static class Reply implements MethodChannel.Result {
        public final String method;
        /**
         * value stays null on error, on not implemented and on a null success, so check replied
         * and errorCode first.
         */
        public boolean replied;
        public Object value;
        public String errorCode;
        public boolean notImplemented;
        /**
         * Set only by Start, after it prints a call whose reply had not come.
         */
        boolean announced;
        private String text = "no reply yet";

        Reply(String method) {
            this.method = method;
        }

        private void reply(String text) {
            replied = true;
            this.text = text;
            if (announced) {
                System.out.println(method + " -> " + text + " (later)");
            }
        }

        public void success(Object result) {
            value = result;
            // Copied into a TreeMap so entries print in key order: House.MPD comes before car.ldr,
            // since uppercase letters sort first.
            reply("success: " + (result instanceof Map ? new TreeMap<>((Map<?, ?>) result) : result));
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            // errorDetails is dropped.
            reply("error: " + errorCode + " " + errorMessage);
        }

        public void notImplemented() {
            notImplemented = true;
            reply("not implemented");
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
