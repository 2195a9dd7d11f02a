/*
 * Builds and shows the common-functions dialog on every click, from values fixed when the listener
 * was made. The message is a TextView styled with the given typeface, colours, size and padding.
 * The dialog always has Close. When isPremium was false, it also has Buy premium, which starts the
 * helper's purchase flow for premiumProduct with requestCode. The result therefore comes back to
 * activity under that code.
 */
package droidapp.venkat.commonfunctionality;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import billing.IabHelper;

/**
 * Opens the common-functions dialog: the donation message in the app's typeface and colours, and
 * a way to buy premium, or word that premium is already owned.
 */
public class FabClickListener implements View.OnClickListener {
    private final Activity activity;
    private final Context context;
    private final Typeface typeface;
    private final IabHelper helper;
    /**
     * Copied once at construction, so a purchase made later does not change what this listener
     * offers; only a new listener sees the new state.
     */
    private final boolean isPremium;
    private final String tag;
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;
    private final int requestCode;
    private final String premiumProduct;
    private final String foregroundColor, backgroundColor, donationMessage;

    public FabClickListener(Activity activity, Context context, Typeface typeface, IabHelper helper, boolean isPremium,
                            String tag, IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener, int requestCode,
                            String premiumProduct, String foregroundColor, String backgroundColor, String donationMessage) {
        this.activity = activity;
        this.context = context;
        this.typeface = typeface;
        this.helper = helper;
        this.isPremium = isPremium;
        this.tag = tag;
        this.purchaseFinishedListener = purchaseFinishedListener;
        this.requestCode = requestCode;
        this.premiumProduct = premiumProduct;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.donationMessage = donationMessage;
    }

    @Override
    public void onClick(View v) {
        // A fresh view on each click, since a view can belong to only one parent and each click
        // builds a new dialog.
        TextView message = new TextView(context);
        message.setTypeface(typeface);
        message.setTextSize(20);
        // parseColor throws IllegalArgumentException for a string it cannot read, so a bad colour
        // fails here, at click time.
        message.setTextColor(Color.parseColor(foregroundColor));
        message.setBackgroundColor(Color.parseColor(backgroundColor));
        // Padding and text size are in pixels and sp respectively: 48 px is 24 dp at xhdpi but 48
        // dp at mdpi.
        message.setPadding(48, 48, 48, 48);
        message.setText(donationMessage);

        // A null listener on Close means the button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(message).setNegativeButton("Close", null);
        if (isPremium) {
            // Appended after setText, so the note always follows the donation message.
            message.append("\n\nPremium is already yours: thank you!");
        } else {
            builder.setPositiveButton("Buy premium", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(tag, "Launching purchase flow for " + premiumProduct);
                    // The helper starts the purchase activity from activity with requestCode;
                    // purchaseFinishedListener is told of the outcome once that result is handed
                    // back to the helper.
                    helper.launchPurchaseFlow(activity, premiumProduct, requestCode, purchaseFinishedListener);
                }
            });
        }
        builder.show();
    }
}
