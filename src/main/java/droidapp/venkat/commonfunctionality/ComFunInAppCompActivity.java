/*
 * Base activity that owns the billing helper and the premium flag. setupIabHelper must run first:
 * it keeps the product name, builds the helper and, once setup reports success, reads ownership
 * into mIsPremium. If setup fails, the flag stays false. mPurchaseFinishedListener is handed to
 * purchases the activity starts. It sets the flag when the bought product matches, and shows a
 * toast either way.
 */
package droidapp.venkat.commonfunctionality;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import billing.IabHelper;

/**
 * Base activity of the app: sets up in-app billing and keeps whether premium is owned.
 */
public class ComFunInAppCompActivity extends AppCompatActivity {
    protected boolean mIsPremium = false;
    /**
     * Null until setupIabHelper runs; getIabHelper returns it as it is.
     */
    private IabHelper mIabHelper;
    private String mPremiumProduct;

    /**
     * Creates and starts the billing helper, then sets mIsPremium from whether premiumProduct is
     * owned. The key and salt go to the helper as given.
     */
    public void setupIabHelper(Context context, String publicKey, String salt, final String appName, final String premiumProduct) {
        mPremiumProduct = premiumProduct;
        mIabHelper = new IabHelper(context, publicKey, salt);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabHelper.IabResult result) {
                // On failure the flag is left as it was, false unless a purchase already set it.
                if (!result.isSuccess()) {
                    Log.d(appName, "Problem setting up in-app billing: " + result.getMessage());
                    return;
                }
                mIsPremium = mIabHelper.isOwned(premiumProduct);
                Log.d(appName, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
            }
        });
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    // Called when the premium purchase started from the common-functions dialog is finished.
    protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabHelper.IabResult result, IabHelper.Purchase purchase) {
            // On failure the purchase can be null, so the success check must come first. A
            // successful purchase of any other product also ends in the not-completed toast.
            if (result.isSuccess() && purchase.getSku().equals(mPremiumProduct)) {
                mIsPremium = true;
                Toast.makeText(ComFunInAppCompActivity.this, "Thank you! Premium is active: no more ads.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ComFunInAppCompActivity.this, "Purchase not completed: " + result.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };
}
