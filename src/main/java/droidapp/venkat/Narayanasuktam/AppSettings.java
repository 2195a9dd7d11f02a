/*
 * Constants read by NarayanasuktamActivity.onCreate: the app name, the premium product and request
 * code for purchases, the key and salt handed to IabHelper, and the colours and message shown in
 * the common-functions dialog.
 */
package droidapp.venkat.Narayanasuktam;

/**
 * The app's settings, read by NarayanasuktamActivity.onCreate. The key and salt are placeholders:
 * the release build puts the store's values here, and nothing here passes a purchase check.
 */
public class AppSettings {
    public static final String appName = "Narayanasuktam";
    public static final String premiumProduct = "premium";
    /**
     * The request code a premium purchase is started with; the tests expect it on the started
     * purchase activity.
     */
    public static final int code = 10001;
    public static final String publicKey = "PLACEHOLDER_PUBLIC_KEY";
    public static final String salt = "PLACEHOLDER_SALT";
    /**
     * Both colours go through Color.parseColor in FabClickListener, so they must stay in a form it
     * accepts, such as #RRGGBB, or opening the dialog throws.
     */
    public static final String foregroundColor = "#5d2e00";
    public static final String backgroundColor = "#fff3d6";
    public static final String donationMessage = "If this recitation helps you, please support it: premium removes the ads.";
}
