/*
 * Stand-in for the mobile ads library, which is not rebuilt here. a() is called when an ad has loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }
}
