package com.telvinix.sf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
  * This class is responsible for game thread creation, 
  * interacting with the game thread (sending and receiving events) and render process.
 */
public class GameThread
{
    /**
     * Surface created flag is used to call startGame method right after surfaceChanged method (if it was previously called).
     */
    private boolean                 mSurfaceCreated      = false;
    
    public GameThread()
    {
    	// The thread starts at once, but run blocks on mMonitor until a surface with a positive
    	// size has triggered mRequestStartGame.
    	mThread.start();
    }
    
    /** 
     * This method is the body of the game thread.
     * <p>It runs an an independent native thread, and is responsible for the whole 
     * game life time, starting from the creation of the game and ending when the game
     * is being stopped */
    private void run()
    {
    	// Startup handshake: surfaceChanged calls mRequestStartGame with a signal, which wakes
    	// this loop; handling it sets mGameRunning and releases the blocked UI thread.
    	boolean interrupted = false;
    	synchronized (mMonitor)
    	{
    	    //Waiting until all data, such as view surface, screen size, etc is set, or an exit.
        	 while (!mGameRunning && !mRequestExit)
        	 {
        	    	try
        	        {
        	           mMonitor.wait();
                    }
                    catch (InterruptedException e)
                    {
                        interrupted = true;
                    }	
        	 
        	 	// Each pending call is handled after every wakeup, so a surface created or
        	 	// destroyed before the game starts is still processed here.
        	 	mRequestStartGame.handle();
        	 
        	 	//this may happen if the surface was created before this 
        	 	//method has been called
        	 	mRequestSurfaceCreated.handle();
        	 
             	mRequestSurfaceDestroyed.handle();
        	 }
		}
    	
    	if (interrupted)
    	{
    		Thread.currentThread().interrupt();
    	}
    	// An exit requested before the start ends the thread without running the game; a throwable
    	// from the native loop is logged, and the game counts as stopped either way.
    	try
        {
    		if (mGameRunning)
    		{
    			runGame();
    		}
            Log.d(LOG_TAG, "game thread exited");
        }
        
        /** All unhandled exceptions in the thread shall be caught here */
        catch (Throwable e)
        {
        	Log.e(LOG_TAG, "Error in game thread: " + e.getMessage());
        }
        finally
        {
    		synchronized(mMonitor)
        	{
                mGameRunning = false;
                // Once stopped, BlockingCall.call returns at once instead of waiting for a thread
                // that will no longer handle requests.
                mGameStopped = true;
    		}
        }
    }
    
    /**
     * Adds gesture motion event to the touch events buffer.
     */
    public void addEvent(GestureMotionEvent event)
    {
    	synchronized (mEventsQueue)
    	{
        	mEventsQueue.add(event);
		}
    }

    public String getExternalsFilesDir()
    {
        // These helpers are called from the game thread and read the activity singleton.
        return MainActivity.self().getExternalFilesDir().getAbsolutePath();
    }
    
    public String getFilesDir()
    {
        return MainActivity.self().getFilesDir().getAbsolutePath();
    }
    
   
    /**
     * Returns object which is used as lock for synchronization with the 
     * UI thread.
     */
    public Object getLock()
    {
    	return mMonitor;
    }

    /**
     * Gets full path of the apk file.
     */
    public String getResourcesPackagePath()
    {
        return MainActivity.self().getPackageResourcePath();
    }
    
    /**
     * Gets size of UI rect in pixels. 
     * @see {@link SurfaceHolder}
     */
    public int[] getScreenSize()
    {
        return new int[] { mWidth, mHeight };
    }
    
    /**
     * It's used to get system language (ISO/TC 639-1) in the game 
     * to set proper text/voice resources at initialization phase.
     */
    public String getSystemLanguage()
    {
        // Returns a two-letter code, for example "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     * Handles all events received from the UI thread.
     * This method shall be called from the game engine process
     * as frequent as possible.
     */
    public void handleEvents()
    {
        // All UI requests are handled under mMonitor so that each blocked UI caller is released by
        // the matching handle.
        synchronized (mMonitor)
        {
            if (mRequestExit)
            {
                CAndroidApplication.stop();
                return;
            }
            
            /** This call is required for very quick {@link SurfaceView#surfaceCreated}, 
             * {@link SurfaceView#surfaceChanged} and {@link SurfaceView#surfaceDestroyed}
             * invocation sequence. It's also useful if the application is started while being paused.
             */
            mRequestSurfaceCreated.handle();
            
            mRequestChangeSize.handle();
            mUpdateRender.handle();
            mRequestSurfaceDestroyed.handle();
            mRequestPause.handle();
            // The game thread parks here while paused; only the resume handler clears mPaused or
            // an exit request ends the wait, and surface calls are still served while waiting.
            boolean interrupted = false;
            while (mPaused && !mRequestExit)
            {
                try
                {
                    mMonitor.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
                mRequestResume.handle();
                mRequestChangeSize.handle();
                mUpdateRender.handle();
                mRequestSurfaceCreated.handle();
                mRequestSurfaceDestroyed.handle();
            }
            if (interrupted)
            {
                Thread.currentThread().interrupt();
            }
        }
        
        GestureMotionEvent event = null;
        
        while (true)
        {
        	event = null;
        	
        	synchronized (mEventsQueue) 
        	{        		
        		// The lock is held only for the removal, so touch handlers run without blocking
        		// addEvent on the UI thread.
        		if (mEventsQueue.size() > 0)
        		{	
        			event = mEventsQueue.remove(0);
        		}
        		else
        		{
        			break;
        		}
        	}
        	mTouchHandler.handleEvent(event);
        }
        
        while (true)
        {
            Runnable r;
            // Runnables run outside the lock, so a runnable may post again; it then runs within
            // this same loop.
            synchronized (mRunnableQueue)
            {
                if (mRunnableQueue.size() > 0)
                {
                    r = mRunnableQueue.remove(0);
                }
                else
                {
                    break;
                }
            }
            r.run();
        }
    }

    /**
     * Called by UI thread.
     * Notifies this class instance about onPause call.
     * @see Activity#onPause
     */
    public void onPause()
    {
        Log.d(LOG_TAG, "onPause()");
        synchronized (mMonitor)
        {
            // Before the game starts no thread services requests, so the flag is set directly
            // rather than through a blocking call.
            if (!mGameRunning)
            {
                mPaused = true;
            }
            else
            {
                // Without a signal: the running game thread picks this up in handleEvents, and the
                // UI thread blocks until the pause is done.
                mRequestPause.call(false);
            }
        }
    }

    /** Called by UI thread
     * Notifies this class about onResume call to prevent the game thread from lockouts.
     * @see Activity#onResume
     */
    public void onResume()
    {
        Log.d(LOG_TAG, "onResume()");
        synchronized (mMonitor)
        {
	        if (mPaused)
	        {
	            if (mGameRunning)
	            {
	                // resume the game if it's running
	                mRequestResume.call(true);
	                this.surfaceChanged(mWidth, mHeight);
	            }
	            else
	            {
	                // mark as not being paused on onPause call if the game has not started yet
	                mPaused = false;
	            }
	        }
        }
    }

    /**
     * Called by UI thread.
     * Sets up the area of the screen to draw (requested size) 
     * after this area has been created and set in assembly */
    public void onViewCreated(GameView view, TouchHandler touchHandler, int depth)
    {
    	mView         = view;
        mTouchHandler = touchHandler;
        mEglHelper    = new EglHelper();
        // The chosen depth picks the surface pixel format; any other value leaves the holder's
        // default format.
        switch (mEglHelper.chooseDepth(MainActivity.metrics, depth))
        {
        case 16: view.getHolder().setFormat(PixelFormat.RGB_565); break;
        case 24: view.getHolder().setFormat(PixelFormat.RGB_888); break;
        case 32: view.getHolder().setFormat(PixelFormat.RGBA_8888); break;
        }
    }
    
    /**
     * Called by current UI thread instance.
     * Enqueues a Runnable object to call it from the game thread instance 
     * in {@link #handleEvents}.
     * @see #handleEvents
     */
    public void post(Runnable r)
    {
        synchronized (mRunnableQueue)
        {
            mRunnableQueue.add(r);
        }
    }
    
    /**
     * Performs the rendering of the game content.
     * @see {@link EglHelper}
     */
    public void render()
    {
        synchronized (mMonitor)
        {
        	// Drawing is skipped without an EGL surface or while paused, so no frame goes to a
        	// destroyed surface.
        	if (mHaveEglSurface && !mPaused)
        	{
        		CAndroidApplication.appDraw();
        	    mEglHelper.swap();
        	}
        }
    }
    
    /** 
     * Requests the game thread exit. */
    public void requestExit()
    {
        synchronized (mMonitor)
        {
            // The flag is read in handleEvents, and the notify ends a wait before the start or while
            // paused; join then blocks the caller until the game thread has left run.
            mRequestExit = true;
            mMonitor.notifyAll();
        }

        try
        {
            mThread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Native method for game running.
     * It contains the run loop for the game.
     */
    public native void runGame();
    
    /**
     *  Shows URL on the web browser
     *  @param link URL link in the game
     */
    public void showLink(final String link)
    {
        MainActivity.post(new Runnable()
        {
           public void run()
           {
               Intent inBrowser = new Intent(Intent.ACTION_VIEW);
               inBrowser.setData(Uri.parse(link));
               MainActivity.self().startActivity(inBrowser);
           }
        });
    }
    
    /**
     *  Shows error message to the user.
     *  @param caption error title
     *  @param message error text 
     */
    public void showMessage(final String caption, final String message)
    {
        // The view's context is assumed to be a MainActivity; the dialog is built on the UI thread
        // through the view's queue.
        final MainActivity activity = ((MainActivity)mView.getContext());
        mView.post(new Runnable()
        {
            public void run()
            {
                AlertDialog builder = new AlertDialog.Builder(activity).create();
                builder.setTitle(caption);
                builder.setMessage(message);
                builder.show();
            }
        });
    }

    /**
     * This method calls {@link MainActivity#stopGame} from UI thread.
     * It's runs when the game thread has stopped.
     */
    public void stopGame()
    {
        MainActivity.post(new Runnable()
        {
            public void run()
            {
                MainActivity.self().stopGame();
            }
        });
    }
    
    /** 
     * Called every time the surface size has changed.
     * @see SurfaceHolder.Callback#surfaceChanged(SurfaceHolder, int, int, int)
     */
    public void surfaceChanged(int width, int height)
    {
        Log.d(LOG_TAG, String.format("surfaceChanged(%d, %d)", width, height));
        synchronized (mMonitor)
        {
            // Zero sizes and changes before surfaceCreated are ignored, so the game never starts
            // with a 0x0 rect.
            if ((width > 0) && (height > 0) && mSurfaceCreated)
            {
            	if (! mGameRunning)
            	{
                    mHeight = height;
                    mWidth = width;
                    // Starts the game, then queues the first size change; the second call needs no
                    // signal because the game thread is now running and pumping.
                    mRequestStartGame.call(true);
                    mRequestChangeSize.call(false);
                }
                else
                {
	                if ((mHeight == height) && (mWidth == width))
	                {
	                    // Same size only rebinds the framebuffers; a signal is needed when paused,
	                    // since the thread is then in wait.
	                    mUpdateRender.call(mPaused);
	                }
	                else if (!mPaused)
	                {
	                    // the size is only changed while the game is not paused
	                    mHeight = height;
	                    mWidth = width;
	                    mRequestChangeSize.call(mPaused);
	                }
                }
            }
        }
    }
    
    /**
     * Notification about surface creation.
     * This method is explicitly called on application start and resume calls, 
     * but and may be called at any time during the application life time.
     * This method does not help to distinct onResume (where the surface is already created)
     * and onPause (where the surface is about to create) calls, so new {@link #onResume} call must be added.
     * @see {@link GameActivity#onResume()}
     */
    public void surfaceCreated()
    {
        // Set outside the lock; surfaceChanged reads it under the lock to gate the game start.
        mSurfaceCreated = true;
        Log.d(LOG_TAG, "surfaceCreated()");
        synchronized (mMonitor)
        {
        	// A signal is needed only when the game thread is waiting (not started, or paused); a
        	// running thread picks it up in handleEvents.
        	mRequestSurfaceCreated.call(!mGameRunning || mPaused);
        }
    }

    /**
     * Notification about surface destruction.
     * This method is explicitly called on application exit and stop calls, 
     * but and may be called at any time during the application life time.
     * @see SurfaceHolder.Callback#surfaceDestroyed(SurfaceHolder)
     */
    public void surfaceDestroyed()
    {
        mSurfaceCreated = false;     
    	Log.d(LOG_TAG, "surfaceDestroyed()");      
        synchronized (mMonitor)
        {
        	//signal the thread only if it's not running or paused
            mRequestSurfaceDestroyed.call(!mGameRunning || mPaused);
        }
    }

    /**
     *  This inner class is responsible to perform a synchronous call to 
     *  the game thread on the game thread side.
     *  <p>It allows the UI thread to send a request to the game thread, and wait 
     *  until this request has been satisfied. While being blocked, the game thread 
     *  is allowed to call the methods in the Java part of the application.
     */
	private class BlockingCall
    {
		/** Internal method executed in game thread context */
        private Runnable mCall;
        
        /** Set to false by game thread, and notifies the UI thread that the call has completed */ 
        private boolean mCondition;
        
        /** Default constructor, that just stores the runnable to be executed by the game thread */
        public BlockingCall(Runnable call)
        {
            mCall = call;
        }
        
        /**
         * Asks the game thread to execute the internal method. The method will be called at the next pump 
         * stage. Block the caller thread until it's performed.
         * BlockingCall instance will be returned to the not signaled state immediately when it's signaled. 
         * @param signal If true than the game thread will be signaled allowing it to continue 
         */
        public void call(boolean signal)
        {
        	// do not call anything when the game thread has stopped
        	if (!mGameStopped)
        	{
                // Must be set before notifying, so that the woken thread's handle sees the pending
                // request.
                mCondition = true;
                if (signal)
                	mMonitor.notifyAll();
                // Lets the media manager pump its events while this thread blocks, so the game
                // thread is not deadlocked waiting on media preparation.
                if (mGameRunning)
                	MediaManager.pumpEventsIfPreparing();
                        		
                // Loops on the flag to survive spurious wakeups and notifies meant for other
                // calls.
                while (mCondition)
                {
                	try
                    {
                        mMonitor.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
        	}
        }

        /**
         * Executes the internal method provided at construction time, and notify the caller.
         */
        public void handle()
        {
            // Both call and handle run under mMonitor; handle is a no-op unless a call is pending.
            if (mCondition)
            {
                if (mCall != null)
                {
                    mCall.run();
                }
                
                mCondition = false;
                // notifyAll wakes the caller blocked in call; the flag reset above is what ends
                // its loop.
                mMonitor.notifyAll();
            }
        }
    }

    private EglHelper mEglHelper;
    private boolean mGameRunning;
    private boolean mGameStopped;
    private int mHeight;
    private TouchHandler mTouchHandler;
    private Thread mThread = new Thread()
    {
        public void run()
        {
            setName("GameThread");
            GameThread.this.run();
        }
    };
    private GameView mView;
    private int mWidth;
    private static final String LOG_TAG = "GameThread";
    private boolean mPaused;
    
	/**
	 * Filled from the UI thread and drained by the game thread, always under its own lock rather
	 * than mMonitor.
	 */
	private final ArrayList<GestureMotionEvent> mEventsQueue = new ArrayList<GestureMotionEvent>(32);
    private final ArrayList<Runnable> mRunnableQueue = new ArrayList<Runnable>(32);
    private final Object mMonitor = new Object();
    
    private final BlockingCall mRequestChangeSize = new BlockingCall(
            new Runnable()
            {
                public void run()
                {
                    CAndroidApplication.onRenderRectChanged(mWidth, mHeight);
                }
            });
    
    BlockingCall mRequestPause = new BlockingCall(
            new Runnable()
            {
                public void run()
                {
                    mPaused = true;
                    CAndroidApplication.pause();
                }
            });
    
    private final BlockingCall mRequestResume = new BlockingCall(
            new Runnable()
            {
                public void run()
                {
                    mPaused = false;
                    CAndroidApplication.resume();
                    synchronized (mEventsQueue)
                    {
                        // Touches queued while paused are dropped, so stale input is not replayed
                        // after resume.
                        mEventsQueue.clear();
                    }
                }
            });
    
    /** 
     * Requests the {@link #run} method to start the game. 
     * @see #run
     * @see #onViewCreated
     */
    private final BlockingCall mRequestStartGame = new BlockingCall(
            new Runnable()
            {
                public void run()
                {
                    mGameRunning = true;
                }
            });
    
    BlockingCall mRequestSurfaceDestroyed = new BlockingCall(
            new Runnable()
            {
                public void run()
                {
                    // The context is kept across a simple surface loss; it is released only when
                    // paused as well, and surfaceCreated then rebuilds both.
                    if (mHaveEglSurface)
                    {
                    	mEglHelper.destroySurface();
                    	mHaveEglSurface = false;
                    	if (mPaused)
                    	{
                        	mEglHelper.finish();
                        	mHaveEglContext = false;
                    	}

                    }
                }
            });
    
    /** Requests the game thread to create the EGL context and back buffer surface
     * if they do not exist yet.
     * @see {@link #surfaceCreated}
     * @see {@link #handleEvents()}
     */
    private final BlockingCall mRequestSurfaceCreated = new BlockingCall(
    	new Runnable()
    	{
    		public void run()
    		{
                // The context is created before the surface, because the back buffer surface
                // belongs to the context.
                if (!mHaveEglContext)
                {
                	mEglHelper.start();
                	mHaveEglContext = true;
                }
                if (!mHaveEglSurface)
                {
                	mEglHelper.createBackBufferSurface(mView.getHolder());
                	mHaveEglSurface = true;
                }
    		}
    	});
    	 
    /**
     * Asks the game thread to update framebuffer bindings after surface change.
     */
    private final BlockingCall mUpdateRender = new BlockingCall(
            new Runnable()
            {
                public void run()
                {
                    CAndroidApplication.UpdateOpenGlFramebufferBindings();
                }
            });
    
    private boolean mRequestExit;
    
    private boolean mHaveEglSurface;
    private boolean mHaveEglContext;
}
