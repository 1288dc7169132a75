/*
 * Host stand-in (Robolectric shadow, registered in robolectric.properties): the device's OpenGL
 * ES surface, which Robolectric never creates. Like Android's GL thread, a thread of its own calls
 * the Renderer's onSurfaceCreated and onSurfaceChanged once the view has a size, then onDrawFrame
 * on every requestRender, and runs queued events; the GL10/GL11/GL11Ext it hands in does nothing,
 * so the renderer's own code (tiles, POIs, routes, animations) runs without a GPU.
 */
package hoststub;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import melbevel.core.english.map.opengl.Renderable;

@Implements(GLSurfaceView.class)
public class ShadowGLDevice extends ShadowSurfaceView {
    /** A GL that accepts every call and does nothing; queries answer 0. */
    static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(ShadowGLDevice.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                if (type == int.class) {
                    return 0;
                }
                if (type == String.class) {
                    return "";
                }
                return null;
            });

    @RealObject
    private GLSurfaceView mView;
    private final Object mLock = new Object();
    private final Deque<Runnable> mEvents = new ArrayDeque<Runnable>();
    private GLSurfaceView.Renderer mRenderer;
    private boolean mDirty = true;
    private boolean mPaused;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void __constructor__(android.content.Context context) {
    }

    @Implementation
    protected void __constructor__(android.content.Context context, android.util.AttributeSet attrs) {
    }

    /** The GL threads of this run; a test's end stops them, as the end of the app's process would. */
    private static final List<Thread> THREADS = new ArrayList<Thread>();

    @Resetter
    public static void stopThreads() {
        synchronized (THREADS) {
            for (Thread thread : THREADS) {
                thread.interrupt();
            }
            THREADS.clear();
        }
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        Thread thread = new Thread(this::loop, "GLThread stand-in");
        thread.setDaemon(true);
        synchronized (THREADS) {
            THREADS.add(thread);
        }
        thread.start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return mRenderMode;
    }

    @Implementation
    protected void requestRender() {
        synchronized (mLock) {
            mDirty = true;
            mLock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        synchronized (mLock) {
            mEvents.add(event);
            mLock.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (mLock) {
            mPaused = true;
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    private boolean ready() {
        return !mPaused && mView.getWidth() > 0 && mView.getHeight() > 0;
    }

    private void loop() {
        // Android starts a view animation on any thread; Robolectric's shadow of it needs the
        // thread's Choreographer, which needs a looper. The looper runs what is due between frames.
        android.os.Looper.prepare();
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.myLooper());
        int width = 0;
        int height = 0;
        while (!Thread.currentThread().isInterrupted()) {
            Runnable event;
            boolean draw;
            synchronized (mLock) {
                while (!ready() || (!mDirty && mEvents.isEmpty() && width == mView.getWidth()
                        && height == mView.getHeight() && mRenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY)) {
                    try {
                        mLock.wait(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    looper.idle();
                }
                event = mEvents.poll();
                draw = mDirty || mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                mDirty = false;
            }
            try {
                if (event != null) {
                    event.run();
                    continue;
                }
                if (width == 0) {
                    mRenderer.onSurfaceCreated(NO_OP_GL, null);
                }
                if (width != mView.getWidth() || height != mView.getHeight()) {
                    width = mView.getWidth();
                    height = mView.getHeight();
                    mRenderer.onSurfaceChanged(NO_OP_GL, width, height);
                    draw = true;
                }
                if (draw) {
                    mRenderer.onDrawFrame(NO_OP_GL);
                }
                looper.idle();
            } catch (RuntimeException e) {
                e.printStackTrace();
                // On Android an uncaught exception ends the GL thread with the process. Here the
                // process lives on, so the frame's hold on the map renderer's read lock goes too.
                releaseReadLock();
            }
        }
    }

    private static void releaseReadLock() {
        try {
            while (true) {
                Renderable.sReadLock.unlock();
            }
        } catch (IllegalMonitorStateException notHeld) {
            // no longer held by this thread
        }
    }
}
