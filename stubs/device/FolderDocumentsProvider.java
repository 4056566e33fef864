// Stand-in for the device's storage provider: a plain ContentProvider that serves folders as
// document trees. A document's id is its absolute path, so a folder's tree URI is
// DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath()).
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ParcelableException;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "device.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Lists the children of a folder document. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED});
        // Every query URI is read as a folder to list, and projection, selection and sort order
        // are ignored, unlike a DocumentsProvider, which answers root, document and child queries
        // apart.
        File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (children != null) {
            for (File child : children) {
                cursor.addRow(new Object[]{child.getAbsolutePath(), getType(child), child.getName(), child.lastModified()});
            }
        }
        return cursor;
    }

    private static String getType(File file) {
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public String getType(Uri uri) {
        return getType(new File(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** Answers DocumentsContract.createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // No caller permission on the tree is checked here, unlike DocumentsProvider.call.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = new File(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            // The requested MIME type is ignored, so a plain file is made even when a directory
            // type is asked for.
            File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // An existing file of that name is taken as it is, as when the user picks it.
                created.createNewFile();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            out.putParcelable(DocumentsContract.EXTRA_URI,
                    DocumentsContract.buildDocumentUriUsingTree(uri, created.getAbsolutePath()));
        } else if ("android:deleteDocument".equals(method)) {
            // As a device's provider does, a missing document is reported as FileNotFoundException.
            if (!file.exists()) {
                throw new ParcelableException(new FileNotFoundException(file.getPath()));
            }
            if (!file.delete()) {
                throw new IllegalStateException("cannot delete " + file);
            }
        } else {
            return super.call(method, arg, extras);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
