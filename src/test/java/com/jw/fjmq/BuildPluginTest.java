package com.jw.fjmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.umeng.commonsdk.UMConfigure;

import host.Host;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BuildPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static final Map<String, Object> SIZES = Map.of("w", 64, "h", 48, "fw", 640, "fh", 480);
    private Host host;

    @Before
    public void launch() {
        host = new Host();
    }

    /**
     * Use only for calls answered at once: a reply still waiting on a picker fails the first
     * assertion.
     */
    static Object call(Host host, String method, Map<String, Object> arguments) {
        Host.Reply reply = host.send(method, arguments);
        assertTrue(method + " replies", reply.replied);
        assertNull(method + " fails", reply.errorCode);
        return reply.value;
    }

    private Object call(String method, Map<String, Object> arguments) {
        return call(host, method, arguments);
    }

    /** The renderer's and the texture registry's log, in order. */
    private static List<String> renderLog() {
        return ShadowLog.getLogs().stream().filter(l -> l.tag.equals("BuildApp") || l.tag.equals("TextureRegistry"))
                .map(l -> l.msg.startsWith("setSurface") ? "setSurface" : l.msg).collect(Collectors.toList());
    }

    private long start(String method) {
        return (long) call(method, null);
    }

    @Test
    public void startRegistersPluginAndAnalytics() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JmqApp);
        assertEquals("huawei", call("channel", null));
        assertEquals("huawei", UMConfigure.sChannel);
        assertTrue(UMConfigure.isDebugLog());
    }

    @Test
    public void initAnswersFromTheFolders() throws Exception {
        File lib = tmp.newFolder("lib");
        File out = new File(tmp.getRoot(), "out");
        Map<String, Object> arguments = Map.of("fps", 30, "inLibPath", lib.getPath(), "outLibPath", out.getPath(),
                "cachePath", tmp.getRoot() + "/cache", "iconPath", tmp.getRoot() + "/icon");
        // init succeeds only while inLibPath is a folder. It makes the missing out folder, and
        // after lib is deleted the same call gives false.
        assertEquals(true, call("init", arguments));
        assertTrue(out.isDirectory());
        assertTrue(lib.delete());
        assertEquals(false, call("init", arguments));
    }

    @Test
    public void startNormalMakesOneTextureAndPointsTheRendererOnce() {
        assertNull(call("setSizes", SIZES));
        long id = start("startNormal");
        assertEquals(id, start("startNormal"));
        // The second startNormal reuses the texture and does not point the renderer again, so
        // there is one setSurface.
        assertEquals(List.of("setSurface"), renderLog());
    }

    @Test
    public void startFullMovesTheRendererBetweenTextures() {
        call("setSizes", SIZES);
        long normal = start("startNormal");
        long full = start("startFull");
        assertNotEquals(normal, full);
        assertEquals(full, start("startFull"));
        assertEquals(normal, start("startNormal"));
        // There is one setSurface each for normal, full and back to normal; the repeated startFull
        // adds none.
        assertEquals(List.of("setSurface", "setSurface", "setSurface"), renderLog());
    }

    @Test
    public void startMinifigReusesSameSizeAndReplacesOnResize() {
        long first = (long) call("startMinifig", Map.of("w", 100, "h", 100));
        assertEquals(first, call("startMinifig", Map.of("w", 100, "h", 100)));
        long resized = (long) call("startMinifig", Map.of("w", 200, "h", 100));
        assertNotEquals(first, resized);
        // Resizing sets the new surface before releasing the old texture, while the same size
        // reuses it.
        assertEquals(List.of("setSurface", "setSurface", "release " + first), renderLog());

        assertNull(call("endMinifig", null));
        assertTrue(renderLog().contains("release " + resized));
        // After endMinifig the same size gets a new texture, not the released one.
        assertNotEquals(resized, call("startMinifig", Map.of("w", 200, "h", 100)));
    }

    @Test
    public void releaseStopsTheRendererBeforeTheTextures() {
        call("setSizes", SIZES);
        long normal = start("startNormal");
        long full = start("startFull");
        assertNull(call("release", null));
        // The renderer is released first, then the textures, newest first; the next startNormal
        // makes a new texture.
        assertEquals(List.of("setSurface", "setSurface", "release", "release " + full, "release " + normal), renderLog());
        assertNotEquals(normal, start("startNormal"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(host.send("rotate", null).notImplemented);
    }

    @Test
    public void engineDetachReleasesTextures() {
        call("setSizes", SIZES);
        long normal = start("startNormal");
        host.controller.destroy();
        // The bare "release" entry is the renderer's, so destroying the engine releases the
        // textures but not the renderer.
        assertFalse(renderLog().contains("release"));
        assertTrue(renderLog().contains("release " + normal));
    }
}
