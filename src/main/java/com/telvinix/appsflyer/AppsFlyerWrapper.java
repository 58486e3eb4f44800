/*
 * Connects the wrapper lifecycle to the AppsFlyer SDK. init reads an optional purchase_tracking
 * flag from the config node and registers the dev key, and onCreate calls the SDK's sendTracking.
 * processMessage forwards successful purchases as af_purchase events, but only when the flag is
 * on. The flag is the only state shared between init and processMessage, so purchases seen before
 * init are not reported.
 */
package com.telvinix.appsflyer;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AppsFlyerWrapper extends TelvinixWrapper
{

	private static final String TAG = "TelvinixAppsFlyerWrapper";
	
    private static final String APPS_FLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final String APPS_FLYER_PURCHASE_TRACKING = "purchase_tracking";
	
    private Context   mContext = null;
    /**
     * Stays false until init finds a purchase_tracking attribute that parses as true; it gates
     * processMessage.
     */
    private boolean   mPurchaseTracking = false;

	//==========================================
	// Constructor
	//==========================================
	public AppsFlyerWrapper(GameActivity gameActivity, TelvinixTools tools)
	{
		super(gameActivity, tools);

		mContext = gameActivity.getActivity();
	}

	//==========================================
	// Methods
	//==========================================
	public void init(Node config) throws TelvinixException
	{
		//Find apps flyer purchase tracking tag. If it was found set it.
		NamedNodeMap attributes = config.getAttributes();
    	// The attribute is optional; when it is absent the flag keeps its current value.
    	Node obj = attributes.getNamedItem(APPS_FLYER_PURCHASE_TRACKING);
    	
    	// Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
    	// "1" or "yes" sets the flag to false.
    	if (obj != null)
    		mPurchaseTracking = Boolean.parseBoolean(obj.getNodeValue());

    	// The key is set after the flag is read, so a config without the attribute still registers
    	// it.
    	AppsFlyerLib.setAppsFlyerKey(APPS_FLYER_DEV_KEY);
	}

	public void load() throws TelvinixException
	{

	}

	public void onCreate(Bundle extras)
	{
		// Runs on every onCreate whether or not purchase tracking is enabled.
		sendTracking();
	}

	//==========================================
	// GameActivity Methods
	//==========================================
	public void processMessage(PurchaseMessage message)
	{
		// Null or failed purchase messages are dropped without logging.
		if (mPurchaseTracking == true && message != null && message.isSuccessful())
        {
        	Log.i(TAG, "Sending purchase tracking: " + message.toString());
        	
            Map<String, Object> eventValue = new HashMap<String, Object>();
            
            // For a message with price 0.99, id "gems_10" and currency "USD", the map becomes
            // af_revenue=0.99, af_content_type=category_a, af_content_id=gems_10, af_currency=USD.
            eventValue.put("af_revenue", message.getPrice());
            eventValue.put("af_content_type", "category_a");
            eventValue.put("af_content_id", message.getId());
            eventValue.put("af_currency", message.getCurrencyCode());
            
            Log.d(TAG, "AppsFlyer event map is: " + eventValue.toString());
            
            AppsFlyerLib.trackEvent(getContext(), "af_purchase", eventValue);
        }
	}
	
	//===========================================
	// Private Methods
	//===========================================
    private void sendTracking()
    {
        // Any exception from the SDK is logged as a warning and swallowed, so onCreate never fails
        // because of tracking.
        try
        {
            AppsFlyerLib.sendTracking(mContext);
        }
        catch(Exception e)
        {
            Log.w(TAG, "sendTracking error");
        }
    }

}
