// Stand-in for the ad library's AdRequest: a request carries nothing to the plain ad stand-in.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
