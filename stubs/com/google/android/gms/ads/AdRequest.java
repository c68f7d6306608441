/*
 * Stand-in for Google Mobile Ads' AdRequest (no targeting is used).
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
