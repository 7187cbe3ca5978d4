// Stand-in for the ad service's listener (not served on Maven Central): only what MainActivity calls.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
