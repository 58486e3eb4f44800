/*
 * Builds a set of service wrappers from the child elements of a configuration node and forwards
 * Activity lifecycle, intent, activity-result, back-press and purchase-message calls to each of
 * them. Each instance registers itself in a static map by id, and the empty id is the default
 * returned by the no-argument lookup. init has to run before the forwarding methods have anything
 * to call, since the wrapper map starts empty. The class also shows and hides a full-screen wait
 * overlay on the UI thread, and opens URLs or store pages through ACTION_VIEW intents.
 */
package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.admob.AdmobWrapper;
import com.telvinix.alawarservices.WelberexFrameworkWrapper;
import com.telvinix.applovin.AppLovinWrapper;
import com.telvinix.appodeal.AppodealWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.dfpadmob.DfpAdmobWrapper;
import com.telvinix.diag.Log;
import com.telvinix.facebook.FacebookWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.mocean.MoceanWrapper;
import com.telvinix.mopub.MopubWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.ogury.OguryWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.promo.CrossPromoWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.tellafriend.TellAFriendWrapper;
import com.telvinix.twitter.TwitterWrapper;
import com.telvinix.zeerabbit.ZeeRabbitWrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TelvinixTools
{
    private static final String TAG = "TelvinixMarketingTools";

    public static enum CloudOperations
    {
        Save,
        Load
    }

    private GameActivity                                        mGameActivity;
    private LinearLayout                                        mWaitLayout       = null;
    /**
     * Holds one wrapper per concrete class, since init keys by getClass(), so a repeated element
     * replaces the earlier wrapper of that class. HashMap iteration order is unspecified, so
     * forwarding does not follow configuration order.
     */
    private Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> mWrappersMap;
    /**
     * Changed only inside runnables posted to the UI thread; onBackPressed reads it to swallow
     * back while the overlay is up.
     */
    private boolean                                             mWaitLayoutShown  = false;
    private String                                              mId;
    /**
     * Shared by all instances; an entry leaves only through finalize.
     */
    private static Map<String, TelvinixTools>                   mTelvinixToolsMap = new HashMap<String, TelvinixTools>();

    private TelvinixTools()
    {
    }

    public TelvinixTools(final GameActivity aGameActivity)
    {
        // Registers as the default instance returned by getTelvinixToolsInstance().
        this(aGameActivity, "");
    }

    /**
     * A second instance with an id already in use is logged and then replaces the first in the
     * registry.
     */
    public TelvinixTools(final GameActivity aGameActivity, String aId)
    {
        mGameActivity = aGameActivity;
        mWrappersMap = new HashMap<Class<? extends TelvinixWrapper>, TelvinixWrapper>();

        mId = aId;
        if (mTelvinixToolsMap.get(mId) != null)
        {
            Log.w(TAG, "Instance with the same id already exists.");
        }
        mTelvinixToolsMap.put(mId, this);
    }

    /**
     * Returns the instance created with the empty id, which the one-argument constructor uses;
     * returns null if there is none.
     */
    public static TelvinixTools getTelvinixToolsInstance()
    {
        return mTelvinixToolsMap.get("");
    }

    /**
     * Returns null when no instance is registered under the id.
     */
    public static TelvinixTools getTelvinixToolsInstance(String aId)
    {
        return mTelvinixToolsMap.get(aId);
    }

    /**
     * Passes the new intent to each registered wrapper; before init it does nothing.
     */
    public void OnNewIntent(Intent aIntent)
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onNewIntent(aIntent);
        }
    }

    /**
     * Removes by id only while this instance is the one registered, so a later instance that took
     * the same id stays registered.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (mTelvinixToolsMap.get(mId) == this)
        {
            mTelvinixToolsMap.remove(mId);
        }
    }

    public String getId()
    {
        return mId;
    }

    /**
     * Looks up by exact class, so asking for a superclass of a registered wrapper finds nothing;
     * cast(null) then returns null rather than throwing.
     */
    @SuppressWarnings("unchecked")
    public <T extends TelvinixWrapper> T getWrapperInstance(Class<T> aClass)
    {
        return aClass.cast(mWrappersMap.get(aClass));
    }

    /**
     * Returns the live map, so changes made by a caller alter which wrappers later calls reach.
     */
    public Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> getWrappersMap()
    {
        return mWrappersMap;
    }

    /**
     * Every wrapper sees each result whatever its request code, since nothing here filters by
     * code.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent aData)
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().handleActivityResult(requestCode, resultCode, aData);
        }
    }

    public void hideWaitActivity()
    {
        // View changes must happen on the UI thread, so the removal is posted there; it does
        // nothing when the overlay is not shown.
        mGameActivity.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWaitLayoutShown)
                {
                    // Casts the game view to ViewGroup; this is the same root the overlay was
                    // added to.
                    ViewGroup rootView = (ViewGroup)mGameActivity.getView();
                    rootView.removeView(mWaitLayout);
                    mWaitLayoutShown = false;
                }
            }
        });
    }

    /**
     * Each child whose node name matches one known element gets its wrapper. Other children, such
     * as whitespace text nodes, are skipped, and a null node does nothing. The checks are separate
     * ifs, but the names are distinct, so at most one matches per child.
     */
    public void init(Node aNode)
    {
        TelvinixWrapper toolInstance = null;
        if (aNode != null)
        {
            NodeList nList = aNode.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++)
            {

                // Reset for each child; without it, an unmatched node that follows would load and
                // init the previous wrapper again.
                toolInstance = null;
                Node n = nList.item(i);
                String nodeName = n.getNodeName();
                if (nodeName.equals("chartboost"))
                {
                    toolInstance = new ChartboostWrapper(mGameActivity, this);
                }

                if (nodeName.equals("cross_promo"))
                {
                    toolInstance = new CrossPromoWrapper(mGameActivity, this);
                }
                if (nodeName.equals("apps_flyer"))
                {
                    toolInstance = new AppsFlyerWrapper(mGameActivity, this);
                }

                if (nodeName.equals("mocean"))
                {
                    toolInstance = new MoceanWrapper(mGameActivity, this);
                }

                if (nodeName.equals("push_woosh"))
                {
                    toolInstance = new PushWooshWrapper(mGameActivity, this);
                }

                if (nodeName.equals("rate_my_app"))
                {
                    toolInstance = new RateMyApp(mGameActivity, this);
                }

                if (nodeName.equals("welberex_framework"))
                {
                    toolInstance = new WelberexFrameworkWrapper(mGameActivity, this);
                }

                if (nodeName.equals("flurry"))
                {
                    toolInstance = new FlurryAgentWrapper(mGameActivity, this);
                }

                if (nodeName.equals("newsletter"))
                {
                    toolInstance = new NewsletterWrapper(mGameActivity, this);
                }

                if (nodeName.equals("tell_a_friend"))
                {
                    toolInstance = new TellAFriendWrapper(mGameActivity, this);
                }

                if (nodeName.equals("facebook"))
                {
                    toolInstance = new FacebookWrapper(mGameActivity, this);
                }

                if (nodeName.equals("twitter"))
                {
                    toolInstance = new TwitterWrapper(mGameActivity, this);
                }

                if (nodeName.equals("admob"))
                {
                    toolInstance = new AdmobWrapper(mGameActivity, this);
                }

                if (nodeName.equals("dfpadmob"))
                {
                    toolInstance = new DfpAdmobWrapper(mGameActivity, this);
                }

                if (nodeName.equals("applovin"))
                {
                    toolInstance = new AppLovinWrapper(mGameActivity, this);
                }

                if (nodeName.equals("zeerabbit"))
                {
                    toolInstance = new ZeeRabbitWrapper(mGameActivity, this);
                }

                if (nodeName.equals("mopub"))
                {
                    toolInstance = new MopubWrapper(mGameActivity, this);
                }

                if (nodeName.equals("playservices"))
                {
                    toolInstance = new PlayServicesWrapper(mGameActivity, this);
                }

                if (nodeName.equals("appodeal"))
                {
                    toolInstance = new AppodealWrapper(mGameActivity, this);
                }

                if (nodeName.equals("ogury")) {
                    toolInstance = new OguryWrapper(mGameActivity,this);
                }

                if (toolInstance != null)
                {
                    try
                    {
                        // load runs before init, and init receives the wrapper's own element.
                        toolInstance.load();
                        toolInstance.init(n);
                    }
                    catch (TelvinixException e)
                    {
                        // A TelvinixException from either call stops the whole loop. Wrappers
                        // added for earlier children stay in the map, and the message names only
                        // the wrapper class.
                        throw new IllegalStateException("There is an error with marketig tools. " + toolInstance.getClass().toString());
                    }
                    // Reached only after both calls succeed, so a failing wrapper never joins the
                    // map.
                    mWrappersMap.put(toolInstance.getClass(), toolInstance);
                    Log.v(TAG, "Marketing tool " + toolInstance.getClass().toString() + " has been loaded.");
                }
            }
        }
    }

    /**
     * The first wrapper that returns true consumes back and the rest are not asked; otherwise back
     * counts as handled exactly while the wait overlay is shown.
     */
    public boolean onBackPressed()
    {
        boolean res = false;
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            res = iWrapper.getValue().onBackPressed();
            if (res)
                return true;
        }
        return mWaitLayoutShown;
    }

    /**
     * Returns true whatever the wrappers do.
     */
    public boolean onCreate(Bundle aSavedInstanceState)
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onCreate(aSavedInstanceState);
        }

        return true;
    }

    /**
     * Wrappers stay in the map after onDestroy; nothing here clears it.
     */
    public void onDestroy()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onDestroy();
        }
    }

    public void onGameStarted()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onGameStarted();
        }
    }

    public void onPause()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onPause();
        }
    }

    public void onRestart()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onRestart();
        }
    }

    public void onResume()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onResume();
        }
    }

    public void onSaveInstanceState(final Bundle aSavedInstanceState)
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onSaveInstanceState(aSavedInstanceState);
        }
    }

    public void onStart()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onStart();
        }
    }

    public void onStop()
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().onStop();
        }
    }

    public void openMarketPage(String aPackageName)
    {
        String url;
        // A null or empty name falls back to this app's package, so openMarketPage(null) opens the
        // store page of the running app.
        if ((aPackageName == null) || (aPackageName.length() == 0))
        {
            aPackageName = mGameActivity.getActivity().getPackageName();
        }

        url = "https://play.google.com/store/apps/details?id=" + aPackageName;
        openURL(url);
    }

    public void openURL(final String aUrl)
    {
        // If no app handles the intent, startActivity throws ActivityNotFoundException to the
        // caller.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        mGameActivity.getActivity().startActivity(browserIntent);
    }

    /**
     * Every wrapper receives the same message object, in map iteration order.
     */
    public void processPurchaseMessage(PurchaseMessage aMessage)
    {
        for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> iWrapper : mWrappersMap.entrySet())
        {
            iWrapper.getValue().processMessage(aMessage);
        }
    }

    public void showWaitActivity()
    {
        // The overlay is built once, kept in mWaitLayout and reused by later calls; building and
        // adding both happen on the UI thread.
        mGameActivity.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (!mWaitLayoutShown)
                {
                    if (mWaitLayout == null)
                    {
                        Context context = mGameActivity.getActivity().getApplicationContext();
                        mWaitLayout = new LinearLayout(context);

                        mWaitLayout.performClick();
                        // Setting a click listener makes the layout clickable, and that is what
                        // lets it take touches instead of the views below.
                        mWaitLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // need to avoid touches to the game layer
                            }
                        });

                        mWaitLayout.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mWaitLayout.setGravity(Gravity.CENTER);
                        // Alpha 200 of 255 leaves the black about 78 percent opaque.
                        mWaitLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
                        int background = Utils.getDrawable(context, "wait_layout");
                        // A zero resource id is treated as no such drawable, and the spinner is
                        // used instead.
                        if (background != 0)
                        {
                            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), background);
                            ImageView image = new ImageView(context);
                            image.setImageBitmap(icon);
                            float scale = context.getResources().getDisplayMetrics().density;
                            // 150 density-independent pixels: on a screen with density 2.0 the
                            // image is 300 by 300 pixels.
                            int size = (int)(150 * scale);

                            mWaitLayout.addView(image, new LinearLayout.LayoutParams(size, size));
                        }
                        else
                        {
                            // The large platform spinner is used when the app supplies no wait
                            // image.
                            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
                            mWaitLayout.addView(progressBar, new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }

                    }

                    // Set only when the overlay is added, so without a root view nothing counts as
                    // shown, back is not swallowed and hide has nothing to remove.
                    ViewGroup rootView = (ViewGroup)mGameActivity.getView();
                    if (rootView != null)
                    {
                        // Guarded by the shown flag, because the same layout is added again after
                        // a hide has removed it.
                        rootView.addView(mWaitLayout);
                        mWaitLayoutShown = true;
                    }
                }
            }
        });
    }
}
