/*
 * Wraps Google Mobile Ads banners and interstitials for the game, configured from an XML node
 * passed to init. init reads the debug, toast and banner-gravity attributes and the location
 * names, and may configure AdColony with one slot per location. Each public ad method turns a
 * caller's ad name into an ad unit id through the string resource "AdMob_" plus that name, then
 * does its view and ad work in a runnable given to runOnUiThread. A banner must be cached before
 * showBanner and cleared with hideBanners before another can be shown. An interstitial is cached,
 * shown once, then dropped and requested again.
 */
package com.telvinix.admob;

import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MASTAdView.Utils;
import com.google.ads.mediation.flurry.FlurryAdapterExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdmobWrapper extends TelvinixWrapper {

    private static final String TAG = "TelvinixAdmobWrapper";
    /**
     * Joined to a caller's ad name to form the string-resource key holding the ad unit id, so
     * "menu" is looked up as "AdMob_menu".
     */
    private static final String ADMOB_PREFIX = "AdMob_";
    /**
     * Joined to each location name to look up that location's AdColony slot, so "menu" becomes
     * "AdColony_menu".
     */
    private static final String ADMOB_ADCOLONY_PREFIX = "AdColony_";
    private static final String ADMOB_ADCOLONY_APPID = "AdColony_AppId";

    /**
     * Attribute names read from the config node in init; an attribute that is absent leaves the
     * field's current value.
     */
    private static final String ADMOB_DEBUG_MODE = "debug";
    private static final String ADMOB_SHOW_TOASTS = "show_toasts";
    
    private static final String ADMOB_BANNER_GRAVITY = "banner_gravity";
    
    private boolean mShowToasts = false;
    private boolean mDebug = false;
    /**
     * Must equal one of the nine strings matched in init; any other value leaves the layout's
     * gravity as it was.
     */
    private String mBannerGravity = "bottom-center";

    /**
     * Atomic because showBanner reads it on the caller's thread while the UI runnables write it.
     */
    private AtomicBoolean mBannerShown = new AtomicBoolean(false);
    /**
     * One container for the shown banner; it carries the gravity set in init and is attached to
     * and detached from the game's root view as a whole.
     */
    private RelativeLayout mBannerLayout = null;

    /**
     * Cleared on each init call and used only to build the AdColony slot list.
     */
    private ArrayList<String> mLocations = new ArrayList<String>();
    private boolean mAdColonyEnabled = false;

    /**
     * Both maps are keyed by the resolved ad unit id, not by the caller's ad name, and are only
     * touched inside UI-thread runnables.
     */
    private AdmobInterstitialHashMap mInterstitialMap = new AdmobInterstitialHashMap();
    private AdmobBannerHashMap mBannerMap = new AdmobBannerHashMap();

    /**
     * Bound to a single ad; the constructor used decides which field is set, and Log uses that to
     * tell banner events from interstitial ones.
     */
    private class AdmobAdListener extends AdListener {

        private AdView mAdview;
        private InterstitialAd mInterstitialAd;

        public AdmobAdListener(AdView adView) {
            mAdview = adView;
        }

        public AdmobAdListener(InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
        }

        /**
         * Shows the status as a toast when enabled, then names the serving network from the
         * mediation adapter class: null means AdMob itself, and known package prefixes become
         * short names, while any other class name is logged in full.
         */
        private void Log(final String status) {

            if (mShowToasts) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Stays only if the ad given to the constructor was null.
            String from = "Uninitialized";

            if (mAdview != null) {
                from = mAdview.getMediationAdapterClassName();
            }

            if (mInterstitialAd!= null) {
                from = mInterstitialAd.getMediationAdapterClassName();
            }

            if (from == null) {
                from = "Admob";
            }
            else if (from.startsWith("com.mopub")) {
                from = "Mopub";
            }
            else if (from.startsWith("com.google.ads.mediation.flurry")) {
                from = "Flurry";
            }
            else if (from.startsWith("com.jirbo.adcolony")) {
                from = "AdColony";
            }
            else if (from.startsWith("com.inmobi")) {
                from = "InMobi";
            }

            if (mAdview != null) {
                Log.d(TAG, "Banner status: " + status + ". Network: " + from);
            }

            if (mInterstitialAd != null) {
                Log.d(TAG, "Intersitial status: " + status + ". Network: " + from);
            }
        }

        @Override
        public void onAdClosed() {
            Log("CLOSED");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // A code outside the four cases keeps the empty string, so the log reads "FAILED ()".
            String errorCode_s = "";
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorCode_s = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorCode_s = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorCode_s = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorCode_s = "No fill";
                    break;
            }
            
            Log(String.format("FAILED (%s)", errorCode_s));
        }

        @Override
        public void onAdLeftApplication() {
            Log("LEFT APPLICATION");
        }

        @Override
        public void onAdLoaded() {
            Log("LOADED");
        }

        @Override
        public void onAdOpened() {
            Log("OPENED");
        }
    }

    private class AdmobBannerHashMap extends HashMap<String, AdView> {

        private static final long serialVersionUID = 1L;

        /**
         * Creates a smart-size AdView the first time an id is seen and keeps it for reuse; only a
         * banner already mid-request is skipped, so a loaded banner is requested again. The
         * listener is replaced on every call.
         */
        public void loadAd(String bannerId, String locationId) {
            AdView adView = this.get(bannerId);

            if (adView == null) {
                adView = new AdView(getGameActivity().getActivity());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(bannerId);
                this.put(bannerId, adView);
            }

            if (adView.isLoading() == false) {
                adView.loadAd(createRequest(locationId));
            }
            adView.setAdListener(new AdmobAdListener(adView));
        }
    }

    private class AdmobInterstitialHashMap extends HashMap<String, InterstitialAd> {

        private static final long serialVersionUID = 1L;

        /**
         * Unlike banners, an interstitial that is already loaded is also skipped, so caching the
         * same name twice keeps the ready ad.
         */
        public void loadAd(String bannerId, String locationId) {
            InterstitialAd intAd = this.get(bannerId);

            if (intAd == null) {
                intAd = new InterstitialAd(getGameActivity().getActivity());
                intAd.setAdUnitId(bannerId);
                this.put(bannerId, intAd);
            }

            if (intAd.isLoading() == false && intAd.isLoaded() == false) {
                intAd.loadAd(createRequest(locationId));
            }
            intAd.setAdListener(new AdmobAdListener(intAd));
        }
    }

    public AdmobWrapper(GameActivity context, TelvinixTools tools) {
        super(context, tools);
        // Built here, before init runs, because init sets its gravity.
        mBannerLayout = new RelativeLayout(getContext());
    }

    /**
     * The location argument is taken but not used in the request. In debug mode the emulator and
     * this device are added as test devices; the device's Android ID is MD5-hashed and
     * upper-cased, the form AdMob uses for test device ids. Flurry extras are always attached,
     * with Flurry logging only in debug.
     */
    private AdRequest createRequest(String locationId) {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();

        FlurryAdapterExtras extras = new FlurryAdapterExtras();

        if (mDebug) {

            String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            String deviceId_md5 = Utils.md5(deviceId).toUpperCase(Locale.US);

            requestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            requestBuilder.addTestDevice(deviceId_md5);
            extras.setLogEnabled(true);
        }

        return requestBuilder.addNetworkExtras(extras).build();
    }

    public void cacheBanner(final String bannerId) {
        Log.v(TAG, "Caching banner " + bannerId);

        // The id is resolved on the caller's thread; creating and loading the AdView happens on
        // the UI thread.
        final String id = getStringResource(ADMOB_PREFIX + bannerId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerMap.loadAd(id, bannerId);
            }
        });
    }

    public void cacheInterstitial(final String intAdId) {
        Log.v(TAG, "Caching interstitial " + intAdId);

        final String id = getStringResource(ADMOB_PREFIX + intAdId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialMap.loadAd(id, intAdId);
            }
        });
    }

    public void hideBanners() {
        Log.v(TAG, "Hide banners");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Every cached banner is removed from the layout, not only the shown one, while
                // the views stay in the map for a later showBanner.
                for (AdView adView : mBannerMap.values()) {
                    mBannerLayout.removeView(adView);
                }

                ((ViewGroup) getGameActivity().getView()).removeView(mBannerLayout);

                // Cleared only after the layout is detached, so showBanner can attach it again.
                mBannerShown.set(false);
            }
        });
    }

    /**
     * Can be called again: locations are rebuilt from scratch, while attributes absent from the
     * new node keep their earlier values.
     */
    @Override
    public void init(Node nAdmob) throws TelvinixException {
        // process attributes
        NamedNodeMap attrs = nAdmob.getAttributes();

        Node nDebugMode = attrs.getNamedItem(ADMOB_DEBUG_MODE);
        if (nDebugMode != null) {
            mDebug = Boolean.parseBoolean(nDebugMode.getNodeValue());
        }

        Node nShowToasts = attrs.getNamedItem(ADMOB_SHOW_TOASTS);
        if (nShowToasts != null) {
            mShowToasts = Boolean.parseBoolean(nShowToasts.getNodeValue());
        }

        Node nBannerGravity = attrs.getNamedItem(ADMOB_BANNER_GRAVITY);
        if (nBannerGravity != null) {
            mBannerGravity = nBannerGravity.getNodeValue();
        }

        // Each value gives a vertical and a horizontal placement, for example "top-right" becomes
        // TOP | RIGHT.
        switch (mBannerGravity) {
            case "top-left":
                mBannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
            case "top-center":
                mBannerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;
            case "top-right":
                mBannerLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
                break;

            case "center-left":
                mBannerLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case "center-center":
                mBannerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;
            case "center-right":
                mBannerLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;

            case "bottom-left":
                mBannerLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                break;
            case "bottom-center":
                mBannerLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;
            case "bottom-right":
                mBannerLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                break;
        }

        // parse and process child nodes: locations, etc.

        mLocations.clear();

        // A new XPath object is made on each init call; all paths below are relative to the admob
        // node.
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();

        try {

            // process locations

            NodeList nLocations_Name = (NodeList) xpath.evaluate("locations/location/@name", nAdmob, XPathConstants.NODESET);
            // For a child like <locations><location name="menu"/></locations> this adds "menu".
            for (int i = 0; i < nLocations_Name.getLength(); i++) {
                String name = nLocations_Name.item(i).getNodeValue();
                mLocations.add(name);
                Log.i(TAG, "Found location: " + nLocations_Name.item(i).getNodeValue());
            }

            // process networks

            mAdColonyEnabled = (Boolean) xpath.evaluate("networks/adcolony", nAdmob, XPathConstants.BOOLEAN);

            if (mAdColonyEnabled) {

                ArrayList<String> adColonySlots = new ArrayList<String>();

                // Locations whose slot lookup returns null are left out, so the slot array can be
                // shorter than the location list.
                for (String location : mLocations) {
                    String adColonySlot = getStringResource(ADMOB_ADCOLONY_PREFIX + location);
                    if (adColonySlot != null) {
                        adColonySlots.add(adColonySlot);
                    }
                }

                String adColonyAppId = getStringResource(ADMOB_ADCOLONY_APPID);

                if (adColonyAppId != null) {
                    // AdColony gets the activity, a fixed client-options string, the app id and
                    // the collected slots.
                    AdColony.configure(getGameActivity().getActivity(), "version:1.0,store:google", adColonyAppId, adColonySlots.toArray(new String[adColonySlots.size()]));
                } else {
                    Log.e(TAG, "Can't initialize adcolony, no app id found.");
                }
            }
        } catch (XPathExpressionException e) {
            // A bad XPath is only printed and init returns normally, keeping any locations parsed
            // before it.
            e.printStackTrace();
        }
    }

    @Override
    public void load() throws TelvinixException {
    }

    @Override
    public void onPause() {

        super.onPause();
        // Forwarded whether or not AdColony was enabled in init.
        AdColony.pause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // AdColony needs the activity again on resume, not only the pause signal.
        AdColony.resume(getGameActivity().getActivity());
    }

    public void showBanner(String bannerId) {

        // Only one banner can be on screen at a time. The flag is checked here on the caller's
        // thread, and again on the UI thread where it is set, since two quick calls can both pass
        // here before either sets it.
        if (mBannerShown.get()) {
            Log.v(TAG, "Another banner is shown. Use hideBanners method before showBanner");
            return;
        }

        final String id = getStringResource(ADMOB_PREFIX + bannerId);
        Log.v(TAG, "Show banner " + bannerId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Second check on the UI thread; of two runnables queued together, only the first
                // attaches a banner.
                if (mBannerShown.get()) {
                    return;
                }
                // Lookup uses the resolved id, so a name never passed to cacheBanner finds nothing
                // and only logs an error.
                AdView adView = mBannerMap.get(id);
                if (adView != null) {
                    mBannerLayout.addView(adView);
                    ((ViewGroup) getGameActivity().getView()).addView(mBannerLayout);
                    // Set only after a banner is actually attached, so a failed lookup leaves
                    // later showBanner calls free to try.
                    mBannerShown.set(true);
                } else {
                    Log.e(TAG, "Use cacheBanner method before showBanner");
                }
            }
        });
    }

    /**
     * A loaded ad is shown and removed from the map, so the following loadAd builds a new
     * InterstitialAd rather than reusing the shown one. A new request is made after every attempt,
     * so a call that finds nothing ready also starts caching for next time.
     */
    public void showInterstitial(final String intAdId) {
        final String id = getStringResource(ADMOB_PREFIX + intAdId);
        Log.v(TAG, "Show interstitial " + intAdId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd intAd = mInterstitialMap.get(id);

                if (intAd != null && intAd.isLoaded()) {
                    intAd.show();
                    mInterstitialMap.remove(id);
                } else {
                    Log.e(TAG, "Use cacheInterstitial method before showInterstitial");
                }
                mInterstitialMap.loadAd(id, intAdId);
            }
        });
    }
}
