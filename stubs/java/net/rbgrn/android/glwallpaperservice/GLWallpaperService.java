/*
 * Stand-in for GLWallpaperService, the OpenGL live-wallpaper library the app was built with, which
 * no registry serves. A WallpaperService whose GLEngine runs a GLSurfaceView.Renderer on the
 * wallpaper's own surface: a GLSurfaceView that is never attached to a window is handed the
 * engine's SurfaceHolder and drives the renderer on its GL thread (EGL setup,
 * onSurfaceCreated/onSurfaceChanged/onDrawFrame, pause and resume).
 * Only the members GlobeLiveWallpaper calls: setEGLConfigChooser(boolean), setRenderer,
 * setRenderMode and requestRender.
 * The engine's surface callbacks (created, changed, destroyed) reach the GL view; onDestroy ends
 * the GL thread.
 */
package net.rbgrn.android.glwallpaperservice;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

    @Override
    public abstract GLEngine onCreateEngine();

    public class GLEngine extends Engine {
        private EngineGLSurfaceView glView;

        /** A GLSurfaceView that draws into the engine's surface instead of a window's. */
        private class EngineGLSurfaceView extends GLSurfaceView {
            EngineGLSurfaceView(Context context) {
                super(context);
                // The engine forwards its surface callbacks itself (see below).
                getSurfaceHolder().removeCallback(this);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /** Ends the GL thread, as detaching from a window would. */
            void destroy() {
                onDetachedFromWindow();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glView = new EngineGLSurfaceView(GLWallpaperService.this);
        }

        /** An RGB888 config with or without a depth buffer. */
        public void setEGLConfigChooser(boolean needDepth) {
            glView.setEGLConfigChooser(needDepth);
        }

        /** Starts the GL thread that drives the renderer. */
        public void setRenderer(GLSurfaceView.Renderer renderer) {
            glView.setRenderer(renderer);
        }

        /** GLSurfaceView.RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY. */
        public void setRenderMode(int renderMode) {
            glView.setRenderMode(renderMode);
        }

        /** Draws one frame on the GL thread. */
        public void requestRender() {
            glView.requestRender();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            glView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            glView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            glView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glView.destroy();
        }
    }
}
