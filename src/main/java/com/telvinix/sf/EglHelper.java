package com.telvinix.sf;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * Owns the EGL display, the OpenGL ES 2 context and the back buffer surface of the game thread.
 * All methods but chooseDepth are called on the game thread.
 */
public class EglHelper
{
    /**
     * Used when chooseDepth is never called; 32 bits is the only depth that asks for alpha.
     */
    private int mDepth = 32;
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mConfig;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Keeps the colour depth (16, 24 or 32 bits) that start uses to pick the config.
     */
    public int chooseDepth(DisplayMetrics metrics, int depth)
    {
        // The depth is kept unchecked; start treats any value but 16 and 32 like 24.
        mDepth = depth;
        return mDepth;
    }

    /**
     * Initializes the display and creates the context for the chosen depth.
     */
    public void start()
    {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The two slots of version receive the major and minor EGL version. A failed init throws,
        // so no later call runs on an uninitialized display.
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1))
        {
            throw new RuntimeException("eglInitialize failed");
        }

        // 16 gives RGB 5-6-5, 32 gives 8-8-8-8, and anything else, 24 or 20 say, gives 8-8-8 with
        // no alpha.
        int red = (mDepth == 16) ? 5 : 8;
        int green = (mDepth == 16) ? 6 : 8;
        int blue = (mDepth == 16) ? 5 : 8;
        int alpha = (mDepth == 32) ? 8 : 0;
        int[] attribs = {
            EGL14.EGL_RED_SIZE, red,
            EGL14.EGL_GREEN_SIZE, green,
            EGL14.EGL_BLUE_SIZE, blue,
            EGL14.EGL_ALPHA_SIZE, alpha,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        };
        // Only the first match is taken; EGL may return a config whose sizes exceed those asked
        // for.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0)
        {
            throw new RuntimeException("no EGL config for " + mDepth + " bits");
        }
        mConfig = configs[0];

        // Client version 2 matches the ES2 renderable type asked of the config.
        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT)
        {
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
        }
    }

    /**
     * Creates the window surface on the holder and makes it current with the context.
     */
    public void createBackBufferSurface(SurfaceHolder holder)
    {
        // Needs start to have run first: it uses the display, config and context set there.
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, holder, new int[] { EGL14.EGL_NONE }, 0);
        if (mSurface == null || mSurface == EGL14.EGL_NO_SURFACE)
        {
            throw new RuntimeException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext))
        {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public void swap()
    {
        EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    /**
     * Releases the surface; the context stays for the next surface.
     */
    public void destroySurface()
    {
        // Unbinding first lets EGL destroy the surface at once rather than deferring it while it
        // is still current.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        mSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Releases the context and the display.
     */
    public void finish()
    {
        // Touches only the context and the display; the surface is left to destroySurface.
        EGL14.eglDestroyContext(mDisplay, mContext);
        mContext = EGL14.EGL_NO_CONTEXT;
        EGL14.eglTerminate(mDisplay);
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
