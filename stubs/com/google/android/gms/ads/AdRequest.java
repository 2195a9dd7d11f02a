/*
 * Stand-in for the mobile ads library, which is not rebuilt here: an ad request, built by Builder.a().
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
