// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: an interstitial ad. A load always fails through the listener; it is never loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class l_2 {
    private c_2 listener;

    public l_2(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(e_2 request) {
        // Every load fails, unlike the real interstitial, which can load; the ad unit id is
        // ignored.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.a(new m());
            }
        });
    }

    public void a(c_2 adListener) {
        listener = adListener;
    }

    public boolean b() {
        return false;
    }

    public boolean c() {
        return false;
    }

    public void d() {
    }
}
