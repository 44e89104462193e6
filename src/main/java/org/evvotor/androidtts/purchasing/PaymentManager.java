/*
 * Sells voices through an IabHelper and hands each purchase to SessionHandler before consuming it.
 * The constructor starts billing setup. Only a successful setup queries the owned items, and each
 * returned purchase goes through consumePurchase, just as a finished purchase flow does.
 * consumePurchase records a purchase only when its payload equals the current user id, and
 * consumes it only after the session reports it verified. The activity must pass its results to
 * handleActivityResult so the helper can finish a flow.
 */
package org.evvotor.androidtts.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.evvotor.androidtts.analytics.Analytics;
import org.evvotor.androidtts.storage.SessionHandler;
import org.evvotor.androidtts.ui.voiceData.Voice;

public class PaymentManager {
    
    IabHelper mHelper;
    private static final int RC_REQUEST = 10001; // request code for the purchase flow
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    
    public static final String  BUY_ALL = "buy_all";
   
    Context context;
    
    public PaymentManager(Context context)
    {
        initialize(context);
        this.context = context;
    }
    
    private void initialize(Context context)
    {
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                 if (result.isSuccess()) {
                     listAllPurchased();
                 }
            }
        });
    }

    private void listAllPurchased()
    {
        mHelper.queryInventoryAsync(new QueryPurchases());
    }
    
    public void purchaseVoice(final Activity activity, Voice voice)
    {
        // apiName is a string resource id, and its text is the SKU sent to the store.
        String skuName = activity.getResources().getString(voice.apiName);
        
        try
        {
            // The user id is sent as developer payload, and consumePurchase later compares it with
            // the payload returned on the purchase.
            mHelper.launchPurchaseFlow(activity, skuName, RC_REQUEST, new OnPurchased(), SessionHandler.Singleton().getUserId());
        }catch(IllegalStateException e)
        {
            // On IllegalStateException, the helper's async flag is cleared with flagEndAsync and
            // the flow is launched once more. A second exception is not caught here.
            mHelper.flagEndAsync();
            mHelper.launchPurchaseFlow(activity, skuName, RC_REQUEST, new OnPurchased(), SessionHandler.Singleton().getUserId());
        }
        
    }
    
    public void buyAll(Activity activity)
    {
        try
        {
            // Uses the same single retry as purchaseVoice, but with the fixed BUY_ALL SKU.
            mHelper.launchPurchaseFlow(activity, BUY_ALL, RC_REQUEST, new OnPurchased(), SessionHandler.Singleton().getUserId());            
        }catch(IllegalStateException e)
        {
            mHelper.flagEndAsync();
            mHelper.launchPurchaseFlow(activity, BUY_ALL, RC_REQUEST, new OnPurchased(), SessionHandler.Singleton().getUserId());
        }
        
    }    
    
    private class OnPurchased implements IabHelper.OnIabPurchaseFinishedListener
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase info) {
            
            if (result != null)
            {
                if (result.isSuccess()) {

                    // Success is logged under one of three actions: unknown when the purchase or
                    // its SKU is missing, all voices for BUY_ALL, and single voice otherwise.
                    if (info == null || info.mSku == null)
                    {
                        Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_UNKNOWN_SUCCESS);
                    }
                    else if (info.mSku.equals(BUY_ALL))
                    {
                        Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_ALL_VOICES_SUCCESS);
                    }else
                    {
                        Analytics.getInstance().writeEvent(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE_SINGLE_VOICES_SUCCESS);
                    }

                    consumePurchase(info);
                }else if (result.getResponse() == 7) // item already owned
                {
                    // The owned item is not consumed here. Clearing the async flag lets the
                    // inventory query start, and that query passes the item to consumePurchase
                    // like any other owned purchase.
                    mHelper.flagEndAsync();
                    listAllPurchased();
                }
            }
        }
    }

    private class QueryPurchases implements IabHelper.QueryInventoryFinishedListener {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            
            // Every owned purchase the query returns is handled, including any that earlier runs
            // left unconsumed.
            List<Purchase> purchases = inv.getAllPurchases();
            int size = purchases.size();
            for(int i = 0; i < size; i++)
            {
                consumePurchase(purchases.get(i));
            }
        }
    }
    
    private void consumePurchase(final Purchase purchase)
    {
        // A purchase whose payload differs from the current user id is neither recorded nor
        // consumed.
        if (purchase.mDeveloperPayload.equals(SessionHandler.Singleton().getUserId()))
        {
            SessionHandler.Singleton().purchaseVoice(purchase.mSku,new SessionHandler.OnPurchaseCallback() {
                
                @Override
                public void onPurchaseSuccess(boolean purchaseVerified) {
                    if (purchaseVerified)
                    {
                        try {
                            // Consumption follows the session's confirmation, so an unverified
                            // purchase stays owned and comes back in the next inventory query.
                            mHelper.consume(purchase);
                        } catch (IabException e) {
                            e.printStackTrace();
                        }
                        mHelper.flagEndAsync();
                    }
                }
            });
        }       
    }
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns the helper's answer on whether it handled this result.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
