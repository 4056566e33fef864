// Stand-in for Flutter's TextureRegistry (the host's, served by no registry here): each entry has
// its own id and a real SurfaceTexture, released by release(), which is logged (tag
// "TextureRegistry") so a run shows when each texture goes.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.util.Log;

public class TextureRegistry {
    private long nextId;

    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextId++;
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new SurfaceTextureEntry() {
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            public long id() {
                return id;
            }

            public void release() {
                // Flutter also unregisters the texture from its engine; this stub only releases
                // it.
                texture.release();
                Log.i("TextureRegistry", "release " + id);
            }
        };
    }

    public interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
