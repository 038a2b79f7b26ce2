// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: the interstitial's listener (failed to load, closed, loaded).
package com.google.android.gms.ads;

public abstract class c_2 {
    public void a(m error) {
    }

    public void m() {
    }

    public void t() {
    }
}
