/*
 * Stand-in for Google Play in-app billing, which is not rebuilt here: no store stands behind it.
 * Setup succeeds, nothing is owned and a purchase comes back unpaid. Only a test's own call to
 * grant() makes a product owned, kept in the app's preferences as a store keeps it; the app never calls it.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class IabHelper {
    private static final String ACTION_PURCHASE = "billing.IabHelper.PURCHASE";

    private final SharedPreferences owned;
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabResult {
        private final boolean success;
        private final String message;

        IabResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Purchase {
        private final String sku;

        Purchase(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }
    }

    public static class IabException extends Exception {
        IabException(String message) {
            super(message);
        }
    }

    /** The store checks purchases with the key and salt; the stand-in, which sells nothing, does not. */
    public IabHelper(Context context, String base64PublicKey, String salt) {
        owned = context.getSharedPreferences("billing.IabHelper", Context.MODE_PRIVATE);
    }

    /**
     * Always reports success at once, before startSetup returns; the Play billing helper first
     * binds to the billing service, answers later and can report failure.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public boolean isOwned(String sku) {
        return owned.getBoolean(sku, false);
    }

    /** For tests only: plays the store and marks the product as paid. */
    public void grant(String sku) {
        owned.edit().putBoolean(sku, true).apply();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /** Hands the result of the purchase this helper started to its listener; other results are not its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Paid or not comes only from the stored flag, and resultCode and data are ignored; the
        // Play helper reads and verifies the returned purchase data.
        if (isOwned(purchaseSku)) {
            listener.onIabPurchaseFinished(new IabResult(true, "Purchase successful."), new Purchase(purchaseSku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false, "Not paid."), null);
        }
        return true;
    }

    public void dispose() throws IabException {
        if (purchaseListener != null) {
            throw new IabException("A purchase is still in progress.");
        }
    }
}
