/*
 * Drives the Chartboost SDK from the wrapper lifecycle and the activity callbacks. load must run
 * before init: it reads the app id and signature from string resources and rejects empty values.
 * init then refuses to start unless both are set, reads the optional purchase_tracking flag,
 * starts the SDK and forwards onCreate. The remaining activity callbacks pass straight to the SDK
 * with the stored activity. processMessage reports successful purchases with their receipt data
 * when the flag is on, and the show methods open SDK screens at a named location.
 */
package com.telvinix.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChartboostWrapper extends TelvinixWrapper
{

	private static final String TAG = "TelvinixChartboostWrapper";
	/**
	 * These are resource names, not the values; load looks the credentials up by these names.
	 */
	private static final String CHARTBOOST_APP_ID = "chartboost_app_id";
    private static final String CHARTBOOST_APP_SIGNATURE = "chartboost_app_signature";
    private static final String CHARTBOOST_PURCHASE_TRACKING = "purchase_tracking";

	/**
	 * Taken from the GameActivity at construction and passed to every SDK call that takes an
	 * activity.
	 */
	private Activity  mActivity         = null;
    private String    mAppId            = null;
    private String    mAppSignature     = null;
    private boolean   mPurchaseTracking = false;

	//==========================================
	// Constructor
	//==========================================
	public ChartboostWrapper(GameActivity gameActivity, TelvinixTools tools)
	{
		super(gameActivity, tools);
		
		mActivity = gameActivity.getActivity();
	}

	//==========================================
	// Methods
	//==========================================
	public void init(Node config) throws TelvinixException
	{
		// Both fields are null until load has run, so calling init first throws TelvinixException.
		if(mAppId == null || mAppSignature == null)
            throw new TelvinixException();
		
	    NamedNodeMap attributes = config.getAttributes();
	    // When the attribute is missing, tracking stays off; only "true" in any letter case turns
	    // it on.
	    Node obj = attributes.getNamedItem(CHARTBOOST_PURCHASE_TRACKING);
	    if (obj != null)
		    mPurchaseTracking = Boolean.parseBoolean(obj.getNodeValue());

		Chartboost.startWithAppId(mActivity, mAppId, mAppSignature);
		// Unlike the other lifecycle calls, the SDK's onCreate is issued here, so it happens only
		// after the credentials check has passed.
		Chartboost.onCreate(mActivity);

	    Log.d(TAG, "Chartboost is inititated");
	}

	public void load() throws TelvinixException
	{
		 mAppId = Utils.getStringResource(mActivity, CHARTBOOST_APP_ID);
	     mAppSignature = Utils.getStringResource(mActivity, CHARTBOOST_APP_SIGNATURE);
	        
    	 // If either value is empty, load fails, so a blank credential is rejected before init can
    	 // start the SDK.
    	 if(mAppId.length() == 0 || mAppSignature.length() == 0)
	            throw new TelvinixException();
	}

	//==========================================
	// Activity Methods
	//==========================================
	public boolean onBackPressed()
	{
		// The SDK's result is returned to the caller unchanged.
		return Chartboost.onBackPressed();
	}
	
	public void onDestroy()
	{
		Chartboost.onDestroy(mActivity);
	}
	
	public void onPause()
	{
		Chartboost.onPause(mActivity);
	}
	
	public void onResume()
	{
		Chartboost.onResume(mActivity);
	}
	
	public void onStart()
	{
		Chartboost.onStart(mActivity);
	}
	
	public void onStop()
	{
		Chartboost.onStop(mActivity);
	}
	
	//==========================================
	// GameActivity Methods
	//==========================================
	public void processMessage(PurchaseMessage message)
	{
		// A purchase is reported only after init has enabled tracking and only if it succeeded.
		// Besides title, description, price and currency, the raw purchase data and its signature
		// are passed on to the SDK.
		if(mPurchaseTracking == true && message != null && message.isSuccessful() )
	    {
	    	Log.i(TAG, "Sending purchase tracking: " + message.toString());
	    	
	    	CBAnalytics.trackInAppGooglePlayPurchaseEvent(message.getTitle(), 
	    												  message.getDescription(), 
	    												  message.getPrice(), 
	    												  message.getCurrencyCode(), 
	    												  message.getId(), 
	    												  message.getData(), 
	    												  message.getSignature());
	    }
	}
	
	public void showInterstitial(String place)
	{
		Log.d(TAG, "Show location: " + place);
		// The place string is logged and passed to the SDK unchanged as the location to show.
		Chartboost.showInterstitial(place);
	}
	
	public void showMoreApps(String place)
	{
		Log.d(TAG, "Show more apps: " + place);
		Chartboost.showMoreApps(place);
	}
}
