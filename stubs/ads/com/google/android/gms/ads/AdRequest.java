// Stand-in for the Google Mobile Ads AdRequest: carries nothing, as no request leaves the device.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            // Carries nothing; the library's builder collects request options.
            return new AdRequest();
        }
    }
}
