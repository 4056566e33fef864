/*
 * Wraps the Storage Access Framework for the plugin. openFolder launches the folder picker; when
 * it returns, writeToUri takes a persistable read and write grant and stores the tree. listFiles
 * then queries the tree's direct children, keeps files whose names end in one of the requested
 * extensions, and fills a name-to-document map that cacheFile and deleteFile look up, so listFiles
 * must run before those two find anything. saveFile launches the create-document picker, and the
 * returned document is filled from a local file. Both pickers share one pending Dart result and
 * one request code; savePath being non-empty tells writeToUri which request it is answering.
 */
package com.jw.fjmq;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileDelegate implements PluginRegistry.ActivityResultListener {
    /**
     * Derived from the class hash plus 43 and masked to its low 16 bits, so it is between 0 and
     * 65535 and never negative, as startActivityForResult requires.
     */
    private static final int requestCode = ((FileDelegate.class.hashCode() + 43) & 0x0000ffff);

    private final Activity activity;

    /**
     * At most one picker request is outstanding; this is the Dart result it must answer, or null
     * when idle.
     */
    private MethodChannel.Result pendingResult;

    private File cacheDir;

    class FileEntry {
        /**
         * Document URI within the granted tree, built from the document ID.
         */
        public Uri uri;
        /**
         * Last-modified time as reported by the provider's COLUMN_LAST_MODIFIED.
         */
        public long lastModified;
    }

    /**
     * Keyed by display name; rebuilt on each listFiles and emptied by clearCache.
     */
    private Map<String, FileEntry> files = new HashMap<>();
    /**
     * Parsed from openFolder's ";"-separated list: "ldr;mpd" gives ["ldr", "mpd"]. Display names
     * are lowercased before matching, the extensions are not.
     */
    private String[] extensions;

    private Uri treeUri;
    /**
     * Empty means the pending picker is a folder request; saveFile sets it to the local file to
     * copy out.
     */
    private String savePath = "";

    public FileDelegate(Activity activity) {
        this(activity, null);
    }

    FileDelegate(Activity _activity, MethodChannel.Result result) {
        activity = _activity;
        pendingResult = result;
        // Cached copies go in a "block_tmp" folder under the activity's cache directory.
        cacheDir = new File(activity.getCacheDir() + "/block_tmp/");
    }

    private void clearResult() {
        pendingResult = null;
    }

    private void closeCursor(@Nullable Cursor cursor) {
        // Close errors are ignored, since the cursor is done with either way.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void replyAlreadyActive(MethodChannel.Result result) {
        result.error("already_active", "File picker is already active", null);
    }

    /**
     * Each reply answers the pending result at most once and then clears it, which lets the next
     * request begin.
     */
    private void replyError(String errorCode, String errorMsg) {
        if (pendingResult == null) {
            return;
        }

        pendingResult.error(errorCode, errorMsg, null);
        clearResult();
    }

    private void replySuccess(Object obj) {
        if (pendingResult != null) {
            pendingResult.success(obj);
            clearResult();
        }
    }

    private void writeToUri(Uri uri) {
        // Save mode: the local file is copied into the document the user created, and the reply is
        // true or a "save_err" error.
        if (!savePath.isEmpty()) {
            try {
                byte[] data;
                try (FileInputStream in = new FileInputStream(savePath)) {
                    data = new byte[in.available()];
                    in.read(data);
                }
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                    out.write(data);
                }

                replySuccess(true);
            } catch (Exception ex) {
                Log.e("FileDelegate", "cannot save file: " + savePath + " " + ex);
                replyError("save_err", "cannot save file");
            }
            // Returns here so a save never reaches the folder branch below.
            return;
        }

        // clearCache runs before the new grant is taken and treeUri is reassigned, because it
        // releases the old tree's grant, which may be the same tree's, and empties the file map.
        clearCache();

        activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        treeUri = uri;
        replySuccess(uri.toString());
    }

    /**
     * Hands the pending openFolder or saveFile request to the delegate that replaces this one
     * after a config change.
     */
    void handOver(FileDelegate next) {
        // The pending result, save path and extensions move to the new delegate, so the picker's
        // result, arriving at the new activity, is answered there.
        next.pendingResult = pendingResult;
        next.savePath = savePath;
        next.extensions = extensions;
    }

    /**
     * Claims the single request slot: if openFolder is still waiting and saveFile is called,
     * saveFile gets "already_active" and the first request keeps the slot.
     */
    private boolean beginRequest(MethodChannel.Result result) {
        if (pendingResult != null) {
            return false;
        }
        pendingResult = result;
        return true;
    }

    public String cacheFile(String name) {
        // Only names returned by the last listFiles are known; any other name yields "".
        if (!files.containsKey(name)) {
            return "";
        }

        try {
            cacheDir.mkdirs();

            // The stream is read to its end, as a provider's available() may count fewer bytes
            // than the document holds.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Opens the document by the URI stored in its map entry.
            try (InputStream in = activity.getContentResolver().openInputStream(files.get(name).uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, n);
                }
            }

            // Written under the display name, so caching the same name again overwrites the
            // earlier copy.
            File cacheFile = new File(cacheDir, name);
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                data.writeTo(out);
            }

            // The absolute path is what Dart receives; on any failure it gets "".
            return cacheFile.getAbsolutePath();
        } catch (Exception ex) {
            Log.e("FileDelegate", "cannot read file: " + name + " " + ex);
            return "";
        }
    }


    public void clearCache() {
        // Releasing the grant and clearing treeUri makes listFiles return an empty map until a
        // folder is picked again.
        if (treeUri != null) {
            activity.getContentResolver().releasePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            treeUri = null;
        }

        files.clear();

        try {
            // This local array of cached files shadows the name map; only direct children of the
            // cache folder are deleted, and listFiles yields null when the folder does not exist
            // yet.
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        } catch (Exception ex) {
            Log.e("FileDelegate", "clearing cached files err: " + ex);
        }
    }

    public boolean deleteFile(String name) {
        if (!files.containsKey(name)) {
            // A name not in the map counts as already deleted and returns true.
            return true;
        }

        FileEntry fileEntry = files.get(name);
        boolean deleted = false;
        try {
            deleted = DocumentsContract.deleteDocument(activity.getContentResolver(), fileEntry.uri);
        } catch (FileNotFoundException ex) {
            deleted = true;
        }

        // The entry leaves the map only when deletion succeeded, so a failed delete can be
        // retried.
        if (deleted) {
            files.remove(name);
        }
        return deleted;
    }

    public void openFolder(String exts, MethodChannel.Result res) {
        if (!beginRequest(res)) {
            replyAlreadyActive(res);
            return;
        }

        // Clearing savePath marks the coming result as a folder pick.
        savePath = "";
        extensions = exts.split(";");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // With no app able to handle the intent, the request slot is freed at once by replyError.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e("FileDelegate", "Can't find a valid activity to handle the request. Make sure you've a file explorer installed.");
            replyError("invalid_format_type", "Can't handle the provided file type.");
        }
    }

    public HashMap<String, Object> listFiles() {
        HashMap<String, Object> result = new HashMap<>();

        // No folder granted yet gives an empty map.
        if (treeUri == null) {
            return result;
        }

        // The map is cleared before the query, so names no longer in the folder are dropped; if
        // the query fails, only the entries read so far remain.
        files.clear();

        ContentResolver resolver = activity.getContentResolver();
        // Lists the direct children of the tree's root document; subfolders are not descended
        // into.
        Uri documentsTree = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        Cursor cursor = null;
        try {
            cursor = resolver.query(documentsTree, new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED
                    }, null, null,
                    null);


            int idColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                    typeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE),
                    dispColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                    timeColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

            String documentId;
            while (cursor.moveToNext()) {
                // Directories are skipped.
                if (cursor.getString(typeColumn).equals(DocumentsContract.Document.MIME_TYPE_DIR))
                    continue;

                documentId = cursor.getString(idColumn);
                boolean isBlock = false;
                String displayName = cursor.getString(dispColumn), lowerDisplayName = displayName.toLowerCase();
                // A match on any extension is enough: "Car.LDR" becomes "car.ldr", which ends with
                // "ldr".
                for (String ext : extensions) {
                    if (lowerDisplayName.endsWith(ext)) {
                        isBlock = true;
                        break;
                    }
                }

                if (isBlock) {
                    FileEntry fileEntry = new FileEntry();
                    fileEntry.lastModified = cursor.getLong(timeColumn);
                    // The URI is built from the document ID, while the map is keyed by the display
                    // name. When two files share a name, the last row wins.
                    fileEntry.uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                    files.put(displayName, fileEntry);
                    result.put(displayName, fileEntry.lastModified);
                }
            }
        } catch (Exception ex) {
            Log.w("FileDelegate", "Failed query: " + ex);
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public void saveFile(String name, String path, MethodChannel.Result res) {
        if (!beginRequest(res)) {
            replyAlreadyActive(res);
            return;
        }

        // Remembered until the picker returns; writeToUri then copies this file into the created
        // document.
        savePath = path;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The new document gets MIME type "text/ldr" and the given name as its suggested title.
        intent.setType("text/ldr");
        intent.putExtra(Intent.EXTRA_TITLE, name);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e("FileDelegate", "Can't find a valid activity to handle the request. Make sure you've a file explorer installed.");
            replyError("invalid_format_type", "Can't handle the provided file type.");
        }
    }

    @Override
    public boolean onActivityResult(int code, int resultCode, @Nullable Intent intent) {
        // Only results carrying this class's request code are handled; other codes return false so
        // other listeners can take them.
        if (code == requestCode && resultCode == Activity.RESULT_OK) {
            // Handle the picked folder or the created document
            if (intent != null && intent.getData() != null) {
                writeToUri(intent.getData());
            } else {
                replyError("unknown_activity", "Unknown activity error, please fill an issue.");
            }

            return true;
        } else if (code == requestCode && resultCode == Activity.RESULT_CANCELED) {
            Log.i("FileDelegate", "User cancelled the picker request");
            replySuccess(null);
            return true;
        } else if (code == requestCode) {
            // Any other result code for this request is answered as an error, and false is
            // returned.
            replyError("unknown_activity", "Unknown activity error, please fill an issue.");
            return false;
        }

        return false;
    }

}
