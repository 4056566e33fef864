/*
 * Runs the folder calls through Host against a temporary folder that FolderDocumentsProvider
 * serves, answering the picker as a user would. setUp adds two model files in different letter
 * case, a text file and a folder named like a model. Listing, filtering and copying can then each
 * be checked against real files. pickFolder picks and then refreshes, so the listing that later
 * calls check is in place.
 */
package com.jw.fjmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.DocumentsContract;

import device.FolderDocumentsProvider;

import host.Host;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDelegateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private File folder;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        folder = tmp.newFolder("models");
        write(new File(folder, "car.ldr"), "0 car");
        write(new File(folder, "House.MPD"), "0 house");
        write(new File(folder, "notes.txt"), "notes");
        // This is a folder named like a model file, so it must stay out of the listing. Only
        // car.ldr and House.MPD are listed, which also shows that the .mpd filter matches MPD in
        // any case.
        assertTrue(new File(folder, "parts.ldr").mkdir());
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    private Object call(String method, Map<String, Object> arguments) {
        return BuildPluginTest.call(host, method, arguments);
    }

    private Host.Reply pickFolder() throws Exception {
        host.installPicker();
        Host.Reply reply = host.send("openFolder", Map.of("exts", ".ldr;.mpd"));
        host.pick(folder);
        call("refreshFiles", null);
        return reply;
    }

    private File cached(String name) {
        return new File((String) call("cacheFile", Map.of("name", name)));
    }

    @Test
    public void openFolderRepliesWithTheTreeUriOncePicked() throws Exception {
        host.installPicker();
        Host.Reply reply = host.send("openFolder", Map.of("exts", ".ldr"));
        // Still pending until the picker is answered; the value is then the tree URI as a string.
        assertFalse(reply.replied);
        host.pick(folder);
        assertEquals(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getAbsolutePath()).toString(),
                reply.value);
    }

    @Test
    public void openFolderErrorsAndCancel() throws Exception {
        // With no picker installed, openFolder fails at once. A second openFolder while one waits
        // fails with already_active and leaves the first waiting; cancel then answers that one
        // with a null success.
        assertEquals("invalid_format_type", host.send("openFolder", Map.of("exts", ".ldr")).errorCode);
        host.installPicker();
        Host.Reply pending = host.send("openFolder", Map.of("exts", ".ldr"));
        assertEquals("already_active", host.send("openFolder", Map.of("exts", ".ldr")).errorCode);
        assertFalse(pending.replied);
        host.cancel();
        assertTrue(pending.replied);
        assertNull(pending.value);
    }

    @Test
    public void refreshFilesListsMatchingFilesOnly() throws Exception {
        // With no folder picked, the listing is empty rather than an error; the values are the
        // files' last-modified times.
        assertEquals(Map.of(), call("refreshFiles", null));
        pickFolder();
        Map<?, ?> files = (Map<?, ?>) call("refreshFiles", null);
        assertEquals(Set.of("car.ldr", "House.MPD"), files.keySet());
        assertEquals(new File(folder, "car.ldr").lastModified(), files.get("car.ldr"));
    }

    @Test
    public void cacheFileCopiesListedDocumentsOnly() throws Exception {
        pickFolder();
        File copy = cached("House.MPD");
        assertTrue(copy.getPath().contains("/block_tmp/"));
        assertArrayEquals("0 house".getBytes(), Files.readAllBytes(copy.toPath()));
        // notes.txt does not match the extensions, so it is not listed and its copy gives an empty
        // path.
        assertEquals("", call("cacheFile", Map.of("name", "notes.txt")));

        // A provider's stream may count fewer bytes available than it holds.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getAbsolutePath());
        // The resolver now returns this stream for car.ldr. SequenceInputStream.available() counts
        // only the current part, 2 bytes for "0 ", yet the copy must hold all of "0 car", so it
        // has to read to the end of the stream.
        shadowOf(host.controller.get().getContentResolver()).registerInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, new File(folder, "car.ldr").getAbsolutePath()),
                new SequenceInputStream(new ByteArrayInputStream("0 ".getBytes()), new ByteArrayInputStream("car".getBytes())));
        assertArrayEquals("0 car".getBytes(), Files.readAllBytes(cached("car.ldr").toPath()));
    }

    @Test
    public void saveFileCopiesTheLocalFileIntoTheNewDocument() throws Exception {
        File local = tmp.newFile("local.ldr");
        write(local, "1 saved");
        host.installPicker();
        Host.Reply reply = host.send("saveFile", Map.of("name", "new.ldr", "path", local.getPath()));
        // pick creates new.ldr in the folder and answers with its URI; the plugin then writes the
        // local file's bytes into it.
        host.pick(folder);
        assertEquals(true, reply.value);
        assertArrayEquals("1 saved".getBytes(), Files.readAllBytes(new File(folder, "new.ldr").toPath()));

        reply = host.send("saveFile", Map.of("name", "bad.ldr", "path", tmp.getRoot() + "/missing.ldr"));
        // pick still creates bad.ldr, but with no local file to copy the reply is save_err.
        host.pick(folder);
        assertEquals("save_err", reply.errorCode);
    }

    @Test
    public void deleteFileRemovesTheDocument() throws Exception {
        pickFolder();
        assertEquals(true, call("deleteFile", Map.of("name", "car.ldr")));
        assertFalse(new File(folder, "car.ldr").exists());
        assertEquals(Set.of("House.MPD"), ((Map<?, ?>) call("refreshFiles", null)).keySet());
        // An unknown name still replies true.
        assertEquals(true, call("deleteFile", Map.of("name", "unknown.ldr")));

        assertTrue(new File(folder, "House.MPD").delete());
        // A listed file already gone from the folder also replies true, though the provider
        // reports it as FileNotFoundException.
        assertEquals(true, call("deleteFile", Map.of("name", "House.MPD")));
    }

    @Test
    public void closeFolderForgetsTheFolderAndTheCache() throws Exception {
        pickFolder();
        File copy = cached("car.ldr");
        assertNull(call("closeFolder", null));
        assertFalse(copy.exists());
        assertEquals(Map.of(), call("refreshFiles", null));
        assertTrue(host.controller.get().getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    /** The engine's activity detaches for a config change and is attached again. */
    private void configChange() {
        FlutterEngine engine = host.controller.get().getFlutterEngine();
        // Passing true makes the engine call onDetachedFromActivityForConfigChanges, and the next
        // attach calls onReattachedToActivityForConfigChanges on the same engine. A pending picker
        // result therefore has to reach its reply through the new binding.
        engine.detachFromActivity(true);
        engine.attachToActivity(host.controller.get());
    }

    @Test
    public void pickerRepliesAfterAConfigChange() throws Exception {
        File local = tmp.newFile("local.ldr");
        write(local, "1 saved");
        host.installPicker();
        Host.Reply reply = host.send("openFolder", Map.of("exts", ".ldr"));
        configChange();
        host.pick(folder);
        assertTrue(reply.replied);
        // The folder was opened with .ldr alone, so House.MPD is left out.
        assertEquals(Set.of("car.ldr"), ((Map<?, ?>) call("refreshFiles", null)).keySet());

        reply = host.send("saveFile", Map.of("name", "new.ldr", "path", local.getPath()));
        configChange();
        host.pick(folder);
        assertEquals(true, reply.value);
        assertArrayEquals("1 saved".getBytes(), Files.readAllBytes(new File(folder, "new.ldr").toPath()));
    }

    @Test
    public void activityDetachClearsTheCache() throws Exception {
        pickFolder();
        File copy = cached("car.ldr");
        // Recreating the activity deletes the cached copy, and the new activity starts with no
        // folder; destroying it deletes the copy too.
        host.controller.recreate();
        assertFalse(copy.exists());
        assertEquals(Map.of(), call("refreshFiles", null));

        pickFolder();
        copy = cached("car.ldr");
        host.controller.destroy();
        assertFalse(copy.exists());
    }
}
